package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import app.cards.AppUtils;
import app.listeners.ActivityClickRouter;
import app.listeners.ManagingClickRouter;
import app.listeners.PagedObserver;
import app.listeners.ProgressObserver;
import app.listeners.ResultObserver;
import co.omise.android.ui.PaymentCreatorActivity;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

/**
 * Pays by card through the Omise card form. Its extras (OmiseActivity.publicKey, .amount,
 * .currency) go to the form; a card token coming back is returned to the caller as
 * OmiseActivity.token with RESULT_OK. Without a token the payment is refused with the payment
 * error message.
 */
public class CreditCardActivity extends ToolAppActivity {
    public static final String EXTRA_TOKEN = "OmiseActivity.token";
    private static final int REQUEST_CARD_FORM = 301;

    private final MutableLiveData<Bundle> cardResult = new MutableLiveData<>();
    private final MutableLiveData<Bundle> progress = new MutableLiveData<>();
    private final MutableLiveData<ResultResponse> error = new MutableLiveData<>();
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressView = findViewById(R.id.progress);
        findViewById(R.id.card_pay).setOnClickListener(new ActivityClickRouter(this, 1));
        findViewById(R.id.card_cancel).setOnClickListener(new ManagingClickRouter(this, 1));
        cardResult.observe(this, new PagedObserver(this, 0));
        progress.observe(this, new ProgressObserver(this, 0));
        error.observe(this, new ResultObserver(this, 0));
    }

    /**
     * Pay: opens the card form.
     */
    public static void onPrimaryClick(CreditCardActivity activity, View view) {
        Intent form = new Intent(activity, PaymentCreatorActivity.class);
        if (activity.getIntent().getExtras() != null) {
            form.putExtras(activity.getIntent().getExtras());
        }
        Bundle show = new Bundle();
        show.putBoolean("show", true);
        activity.progress.setValue(show);
        activity.startActivityForResult(form, REQUEST_CARD_FORM);
    }

    /**
     * Cancel: leaves without paying.
     */
    public static void onSecondaryClick(CreditCardActivity activity, View view) {
        activity.setResult(RESULT_CANCELED);
        activity.finish();
    }

    /**
     * The card form's answer: a token pays, anything else is refused.
     */
    public static void onBundleReceived(CreditCardActivity activity, Bundle result) {
        String token = result != null ? result.getString(EXTRA_TOKEN) : null;
        if (token != null && !token.isEmpty()) {
            activity.onCardSelected(token);
        } else {
            ResultResponse refused = new ResultResponse();
            refused.code = 203;
            refused.msg = activity.getString(R.string.msg_card_not_paid);
            activity.error.setValue(refused);
        }
    }

    public static void onBundleChanged(CreditCardActivity activity, Bundle state) {
        boolean show = state != null && state.getBoolean("show");
        activity.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void onResultResponse(CreditCardActivity activity, ResultResponse response) {
        if (response != null) {
            AppUtils.showAlertDialog(activity.getString(R.string.msg_payment_error), response.msg, activity);
        }
    }

    /**
     * A card (its token) was chosen: hands it back to the screen that asked for the payment.
     */
    public void onCardSelected(String token) {
        Intent data = new Intent();
        data.putExtra(EXTRA_TOKEN, token);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CARD_FORM) {
            progress.setValue(new Bundle());
            Bundle result = data != null && data.getExtras() != null && resultCode == RESULT_OK ? data.getExtras() : new Bundle();
            cardResult.setValue(result);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
