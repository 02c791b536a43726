/*
 * Hosts checkout for one card. It reads the card id, card name and a canChange flag from the
 * intent or saved state, then prepares an OrderNGViewmodel for that card. It shows
 * CheckoutFragment when canChange is true and ReviewCheckoutFragment otherwise.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import app.feed.CheckoutFragment;
import app.feed.ReviewCheckoutFragment;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

public class CheckoutActivity extends ToolAppActivity {
    private String cardId;
    public static final int DEFAULT_CODE = 0;
    OrderNGViewmodel viewModel;
    private String cardName;

    private boolean canChange = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        if (savedInstanceState != null) {
            cardId = savedInstanceState.getString("cardid");
            cardName = savedInstanceState.getString("cardname");
            // If cardId was null when state was saved, none of the three keys exist, so canChange
            // restores as false rather than true.
            canChange = savedInstanceState.getBoolean("canchange");


        } else {
            Intent i = getIntent();
            cardId = i.getStringExtra("cardid");
            cardName = i.getStringExtra("cardname");
            canChange = i.getBooleanExtra("canchange",true);
        }

        // An instance from getInstance is reused when present; only otherwise is one obtained
        // scoped to this activity.
        viewModel = (OrderNGViewmodel.getInstance());

        if (viewModel == null)
            viewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);
        viewModel.getCardID();

        // The view model is set up only for a non-empty card id, and the cart is updated only when
        // changes are allowed.
        if (cardId != null && !cardId.isEmpty()) {
            viewModel.init(this, cardId, cardName);
            if (canChange) {
                viewModel.updateCart();
            }
        }
        // Fragments are added only on a fresh start, because after recreation the fragment manager
        // restores the existing one and adding again would stack a second copy.
        if (savedInstanceState == null) {
            if (canChange)
                getSupportFragmentManager().beginTransaction().add(R.id.content, new CheckoutFragment()).commit();
            else
                getSupportFragmentManager().beginTransaction().add(R.id.content, new ReviewCheckoutFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up acts like back, followed by the reverse slide animation.
            onBackPressed();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (cardId != null) {
            outState.putString("cardid", cardId);
            outState.putString("cardname", cardName);
            outState.putBoolean("canchange", canChange);

        }
        super.onSaveInstanceState(outState);
    }
}
