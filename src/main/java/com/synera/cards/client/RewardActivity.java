/*
 * Shows the rewards available on one card, lets the user spend the card's points on one, and shows
 * the result as a receipt and a code dialog. onCreate reads the card id and point balance, then
 * starts loader 1100, whose LookupLoader result drives the list, empty or retry views.
 * confirmRedeem checks the balance and stores a RewardLoaderCallbacks in pendingRedeem before
 * asking for confirmation. That object then handles the redeem response, loads the card image into
 * itself and calls showRedeemResult when the image arrives or fails. The pendingView and
 * pendingCode fields carry a receipt across the storage permission request to
 * onRequestPermissionsResult.
 */
package com.synera.cards.client;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.adapter.RewardAdapter;
import app.adapter.RewardFilterAdapter;
import app.cards.AppUtils;
import app.listeners.CardNumberWatcher;
import app.listeners.FieldAdvanceWatcher;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.request.transition.Transition;
import qrcode.QrCodeGenerator;
import app.config.ApiConfig;
import loaders.LookupLoader;
import loaders.RequestLoader;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.models.Rewards;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.CardImageTransformation;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;
import com.santalu.widget.MaskEditText;

import java.util.ArrayList;

/**
 * Acts as the loader callback for the reward list, the click listener for the reconnect button and
 * the adapter's redeem listener, so all three report back to this instance.
 */
public class RewardActivity extends ToolAppActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, RewardAdapter.OnRedeemListener {
    private ListView rewardList;
    private View rootView;
    private RewardAdapter rewardAdapter;
    private ProgressBar progressBar;
    private TextView messageText;
    private Button reconnectButton;
    /**
     * Card id whose rewards are shown, and the argument for the card provider queries and
     * LookupLoader. It is restored from saved state first, otherwise from the launching intent.
     */
    public String itemId;
    /**
     * Set by confirmRedeem for the reward awaiting confirmation; it holds the reward details
     * needed once the redeem response and card image arrive.
     */
    RewardLoaderCallbacks pendingRedeem;
    private TextView emptyText;
    private ImageView emptyImage;
    AlertDialog redeemDialog;
    Bitmap rewardBitmap;
    ProgressDialog progressDialog;
    /**
     * Receipt view and code kept between the storage permission request in showRedeemResult and
     * the save in onRequestPermissionsResult.
     */
    private View pendingView;
    private String pendingCode;
    /**
     * Inflated once in onCreate and reused by each add-in dialog, so its field contents persist
     * between showings.
     */
    View dialogView;
    /**
     * True only while a list load started by onCreate or the reconnect button is outstanding;
     * onLoadFinished ignores deliveries while it is false.
     */
    private boolean loading = false;
    /**
     * Card point balance that confirmRedeem uses to reject rewards costing more; it defaults to 0
     * when the intent carries none.
     */
    private int itemPoint = 0;
    MaskEditText thaiIdInput;
    EditText creditFirst;
    EditText creditSecond;
    EditText creditThird;
    ImageView icCreditPass;
    AlertDialog addInDialog = null;

    /**
     * Reads the has_self_redeem column of the first card row matching itemId and returns true only
     * for the value 1. It returns false when the cursor is null or has no row, and closes the
     * cursor on both paths.
     */
    private boolean hasSelfRedeem() {
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"has_self_redeem"}, "card_id LIKE ?", new String[]{itemId}, "card_id asc limit 1");
        if (cursor != null && cursor.moveToNext()) {
            int i = cursor.getInt(0);
            cursor.close();
            return i == 1;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * showEmpty, showList and showLoading each leave exactly one of the empty state, the list or
     * the progress bar visible and hide the message and reconnect button; the error state is set
     * up directly in onLoadFinished.
     */
    private void showEmpty() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        emptyImage.setImageResource(R.drawable.reward_empty);
        rewardList.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
    }

    private void showList() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        rewardList.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);

    }

    private void showLoading() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        rewardList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
    }

    /**
     * Builds the card thumbnail URL from the card row matching itemId. At least one such row must
     * exist, because the first row is read without checking moveToFirst. Density is truncated, so
     * density 2.625 with thumb_id T and img_update U gives baseUrl + T/2/U. A level_id of 3
     * appends ?level=3, while a null, empty or "0" level_id adds no query.
     */
    static String buildImageUrl(RewardActivity act) {

        float density = act.getResources().getDisplayMetrics().density;

        String imageUrl;
        Cursor cardCursor = act.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"level_id", "img_update", "name", "status", "card_type", "thumb_id", "unread_feeds", "card_id", "card_description", "pin", "created", "expire_date", "nears"}, "card_id like ?", new String[]{act.itemId}, null);
        cardCursor.moveToFirst();

        String level_id = cardCursor.getString(cardCursor.getColumnIndex("level_id"));
        String thumb_id = cardCursor.getString(cardCursor.getColumnIndex("thumb_id"));
        String img_update = cardCursor.getString(cardCursor.getColumnIndex("img_update"));
        cardCursor.close();
        imageUrl = ApiConfig.baseUrl + thumb_id + "/" + ((int) density) + "/" + img_update;
        if (!(level_id == null || level_id.isEmpty() || level_id.contentEquals("0"))) {
            imageUrl = imageUrl + "?level=" + level_id;
        }
        return imageUrl;
    }

    /**
     * use_point is stored negative, so it is negated here. For example, use_point -50 gives
     * requiredPoint 50: that is rejected with an error dialog when itemPoint is 30 and goes on to
     * confirmation when itemPoint is 50 or more.
     */
    public void confirmRedeem(final Rewards reward, Drawable rewardImage) {
        int requiredPoint = reward.use_point * -1;
        final String rewardId = reward.reward_id;
        final String card_id = reward.card_id;
        final String remark = reward.remark;
        final String name = reward.name;
        final String card_name = reward.card_name;
        if (requiredPoint > itemPoint) {

            AppUtils.showErrorDialog(getString(R.string.not_enough_point), this);
        } else {
            // The callbacks object is built before the dialog so the Yes listener can reach the
            // reward details through pendingRedeem; a No answer goes to
            // RewardDialogIgnoreListener.
            pendingRedeem = new RewardLoaderCallbacks(requiredPoint, rewardId, card_id, this, name, card_name, rewardImage, remark);
            String message = getString(R.string.confirm_use_point_alert, requiredPoint, name);
            new AlertDialog.Builder(this).setMessage(message).setCancelable(false).setPositiveButton(getString(android.R.string.yes), new ConfirmYesListener(this)).setNegativeButton(getString(android.R.string.no), new RewardDialogIgnoreListener(this)).show();
        }
    }

    /**
     * Any exception while creating or showing the spinner is swallowed; the dismiss calls
     * elsewhere check progressDialog for null and catch exceptions.
     */
    public void createProgress() {
        try {
            //Creating the instance of ProgressDialog
            progressDialog = new ProgressDialog(RewardActivity.this);
            //Setting up the Dialogbox
            progressDialog.setMessage(getString(R.string.MSG_WAITING));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View view) {
        // restartLoader discards the failed result and runs a fresh LookupLoader. loading must be
        // set before this, or onLoadFinished drops the new result.
        if (view.getId() == R.id.activity_reward_reconnect) {
            showLoading();
            loading = true;
            getSupportLoaderManager().restartLoader(1100, null, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent so a recreated activity keeps the same card
        // and balance.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getString("item_id");
            itemPoint = savedInstanceState.getInt("item_point");
        } else {
            Intent intent = getIntent();
            itemId = intent.getStringExtra("item_id");
            itemPoint = intent.getIntExtra("item_point", 0);
        }

        setContentView(R.layout.activity_reward);
        // The add-in dialog's view and its input watchers are built once here, and the pass icon
        // starts invisible.
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_code, null);
        thaiIdInput = dialogView.findViewById(R.id.thaiid);
        creditFirst = dialogView.findViewById(R.id.credit_first);
        creditSecond = dialogView.findViewById(R.id.credit_second);
        creditThird = dialogView.findViewById(R.id.credit_third);
        icCreditPass = dialogView.findViewById(R.id.ic_credit_pass);
        icCreditPass.setVisibility(View.INVISIBLE);
        thaiIdInput.addTextChangedListener(new CardNumberWatcher(thaiIdInput));
        // Each of the three fields gets its own FieldAdvanceWatcher with its own length argument,
        // and all three watchers share the same fields and the pass icon.
        creditFirst.addTextChangedListener(new FieldAdvanceWatcher(creditFirst, this, 4, true, creditFirst, creditSecond, creditThird, icCreditPass));
        creditSecond.addTextChangedListener(new FieldAdvanceWatcher(creditSecond, this, 2, false, creditFirst, creditSecond, creditThird, icCreditPass));
        creditThird.addTextChangedListener(new FieldAdvanceWatcher(creditThird, this, 4, false, creditFirst, creditSecond, creditThird, icCreditPass));
        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        rootView = findViewById(R.id.content);

        rewardList = (ListView) findViewById(R.id.list_reward);
        progressBar = (ProgressBar) findViewById(R.id.activity_reward_progress);
        messageText = (TextView) findViewById(R.id.activity_reward_msg);
        reconnectButton = (Button) findViewById(R.id.activity_reward_reconnect);
        emptyImage = (ImageView) findViewById(R.id.nocontent_image);
        emptyText = (TextView) findViewById(R.id.nocontent_text);
        WebView imgCard = findViewById(R.id.webview);
        reconnectButton.setOnClickListener(this);

        RewardFilterAdapter adapter = new RewardFilterAdapter(this);

        Spinner spnFilter = (Spinner) findViewById(R.id.spinner);
        spnFilter.setAdapter(adapter);
        spnFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 shows all rewards and every other position shows the filtered set;
                // the empty view is chosen from the adapter's count after filtering. Before the
                // first load finishes there is no adapter, so a selection changes nothing.
                if (position == 0) {
                    if (rewardAdapter != null) {
                        rewardAdapter.setFiltered(false);
                        if (rewardAdapter.getCount() == 0) {
                            showEmpty();
                        } else {
                            showList();
                        }
                    }
                } else {
                    if (rewardAdapter != null) {
                        rewardAdapter.setFiltered(true);
                        if (rewardAdapter.getCount() == 0) {
                            showEmpty();
                        } else {
                            showList();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Without a card id no load is started. initLoader reconnects to an existing loader 1100
        // after recreation instead of starting over.
        if (itemId != null) {
            showLoading();
            loading = true;
            getSupportLoaderManager().initLoader(1100, null, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // itemId is written only when present, while itemPoint is always written, so a missing
        // intent extra is saved as 0.
        if (itemId != null) {
            outState.putString("item_id", itemId);
        }
        outState.putInt("item_point", itemPoint);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen with the reverse slide animation, and the event still
        // goes to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1247 matches the request made in showRedeemResult. The view
        // and code stashed at request time are used here.
        if (requestCode == 1247) {
            // A denied or cancelled request, which arrives with an empty grantResults array, shows
            // a toast instead of saving.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.captureViewToGallery(this, rootView, pendingView, getString(R.string.savereceipt), itemId, "Saved an image for transaction " + pendingCode + "(used points)");
            } else {
                AppUtils.showCustomToast("For save image please enable storage permission", this);
            }
        }
    }

    @Override
    public Loader<ArrayList<Rewards>> onCreateLoader(int id, Bundle args) {
        // Every loader id gets a LookupLoader for the current itemId.
        return new LookupLoader(this, itemId);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<Rewards> rewards = (ArrayList<Rewards>) data;
        // The flag is cleared on the first delivery, so later deliveries are dropped until a new
        // load is started.
        if (loading) {
            loading = false;
            // A non-null list counts as a successful fetch. An empty list shows the empty view;
            // otherwise a new adapter replaces any previous one. Only the card id OL171 passes
            // true as the adapter's fifth argument.
            if (rewards != null) {
                showList();
                if (rewards.size() == 0) {
                    showEmpty();
                } else {

                    if (itemId.contentEquals("OL171")) {
                        rewardAdapter = new RewardAdapter(this, rewards, this, hasSelfRedeem(), true, itemPoint);
                    } else {
                        rewardAdapter = new RewardAdapter(this, rewards, this, hasSelfRedeem(), false, itemPoint);
                    }
                    rewardList.setAdapter(rewardAdapter);
                }
            } else {
                // A null result counts as a failed fetch: everything is hidden, then the try-again
                // image, message and reconnect button are shown.
                emptyImage.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                rewardList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                emptyImage.setVisibility(View.VISIBLE);
                emptyImage.setImageResource(R.drawable.reward_tryagain);

                messageText.setVisibility(View.VISIBLE);
                reconnectButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Handles the redeem request loader and, as an image target, receives the card bitmap. A
     * successful response starts the image load, and onResourceReady then shows the result using the
     * stored resultBundle.
     */
    class RewardLoaderCallbacks extends SimpleTarget implements LoaderManager.LoaderCallbacks {
        /**
         * Response of the redeem request, stored before the image load so that onResourceReady and
         * onLoadFailed can read its status and id.
         */
        Bundle resultBundle;
        int point;
        String rewardId;
        String cardId;
        String remark;
        String rewardName;
        String cardName;
        Drawable rewardImage;
        Context context;
        /**
         * Extra request values that onCreateLoader passes only when both are non-empty.
         * onLoadFinished clears them after every response, so each pair goes with at most one
         * request.
         */
        String requestToken;
        String requestSecret;

        public RewardLoaderCallbacks(int point, String reward_id, String card_id, Context context, String rewardName, String card_name, Drawable rewardImage, String remark) {
            this.rewardId = reward_id;
            this.cardId = card_id;
            this.point = point;
            this.context = context;
            this.rewardName = rewardName;
            this.remark = remark;
            this.cardName = card_name;
            this.rewardImage = rewardImage;
        }

        @Override
        public Loader<Bundle> onCreateLoader(int id, Bundle args) {
            Loader<Bundle> loader;
            if (requestToken == null || requestToken.isEmpty()) {
                loader = new RequestLoader(context, rewardId, cardId, null, null);
            } else {
                if (requestSecret == null || requestSecret.isEmpty()) {
                    loader = new RequestLoader(context, rewardId, cardId, null, null);
                } else {

                    loader = new RequestLoader(context, rewardId, cardId, requestToken, requestSecret);
                }
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            final Bundle resultBundle = (Bundle) data;
            getSupportLoaderManager().destroyLoader(3);
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached. That and any other exception are swallowed so the response is still
            // handled.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                }
            }
            requestToken = null;
            requestSecret = null;

            // On success the card image is fetched into this object. Its signature comes from the
            // remote config value image_version, so a new value bypasses Glide's cached copy. The
            // result dialog appears from onResourceReady or onLoadFailed, not here.
            if (resultBundle != null && resultBundle.getBoolean("status")) {
                buildImageUrl(RewardActivity.this);
                Long cacheVersion = FirebaseRemoteConfig.getInstance().getLong("image_version");
                final RequestOptions options = new RequestOptions().signature(new MediaStoreSignature("image", cacheVersion, 0)).transform(new CardImageTransformation(context));
                // onResourceReady reads this field for the status and id.
                this.resultBundle = resultBundle;
                Glide.with(context).asBitmap().apply(options).load(buildImageUrl(RewardActivity.this)).into(this);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                // An addin response asks for more input. The shared dialogView is first detached
                // from any earlier dialog, because a view that already has a parent cannot be
                // added again.
                if (resultBundle != null && resultBundle.getBoolean("addin")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RewardActivity.this);
                    ViewGroup parent = (ViewGroup) dialogView.getParent();
                    if (parent != null) {
                        parent.removeView(dialogView);
                    }
                    builder.setView(dialogView);

                    builder.setPositiveButton("OK", new RewardNoOpDialogListener(RewardActivity.this))
                            .setNegativeButton("Cancel", null);
                    addInDialog = builder.show();
                    // Replacing the positive button's listener after show() stops the dialog from
                    // closing on its own, leaving CardNumberSubmitListener to decide when it ends.
                    addInDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CardNumberSubmitListener(RewardActivity.this));

                } else {
                    // Any other outcome shows the server's msg, or a generic failure text when
                    // there is no response at all.
                    AppUtils.showErrorDialog(resultBundle != null ? resultBundle.getString("msg") : getString(R.string.activity_coupon_alert_use_coupon_fail_msg), context);
                }
            }

        }

        @Override
        public void onLoaderReset(Loader loader) {

        }

        @Override
        public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
            // Both image callbacks end in showRedeemResult with the stored response. On success
            // the bitmap is kept in rewardBitmap for the receipt; on failure it is cleared, so the
            // receipt's card image stays unset.
            rewardBitmap = (Bitmap) resource;
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                }
            }
            showRedeemResult(RewardActivity.this, point, resultBundle.getBoolean("status"), resultBundle.getString("id"), rewardImage, rewardName, cardName, remark);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            rewardBitmap = null;
            showRedeemResult(RewardActivity.this, point, resultBundle.getBoolean("status"), resultBundle.getString("id"), rewardImage, rewardName, cardName, remark);
        }
    }

    /**
     * On success it broadcasts updatepoint and fills an off-screen reward_used layout with the
     * reward, card, user, current time and an 800-pixel QR of the reward id, then saves it to the
     * gallery. The same custom dialog is then shown for success and failure alike.
     */
    static void showRedeemResult(final RewardActivity act, final int point, boolean success, String rewardId, Drawable rewardImage, String rewardName, String cardName, String remark) {
        String dialogTitle, dialogMessage;
        // Seconds since the epoch, narrowed to int for AppUtils.formatDateTime.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        if (success) {
            dialogTitle = act.getResources().getString(R.string.activity_coupon_alert_use_point_successful_title);
            dialogMessage = act.getResources().getString(R.string.activity_coupon_alert_use_point_successful_msg);
            AppUtils.broadcastAction(act, "updatepoint");
            final LayoutInflater factory = LayoutInflater.from(act);
            final View rewardUsed = factory.inflate(R.layout.reward_used, null);
            ImageView imgReward = (ImageView) rewardUsed.findViewById(R.id.img_reward);
            imgReward.setImageDrawable(rewardImage);
            ImageView imgCard = (ImageView) rewardUsed.findViewById(R.id.img_card);
            TextView rewardname = (TextView) rewardUsed.findViewById(R.id.reward_name);
            TextView rewardDetail = (TextView) rewardUsed.findViewById(R.id.tv_use_coupon_success);
            TextView cardname = (TextView) rewardUsed.findViewById(R.id.card_name);
            TextView rewardCode = (TextView) rewardUsed.findViewById(R.id.reward_code);
            TextView rewardUsername = (TextView) rewardUsed.findViewById(R.id.reward_username);
            TextView rewardDate = (TextView) rewardUsed.findViewById(R.id.coupon_date);
            TextView tv_dialog_detail = (TextView) rewardUsed.findViewById(R.id.tv_description_detail);
            tv_dialog_detail.setText(remark);
            rewardDetail.setText(String.format(act.getString(R.string.used_reward_successfully), point));
            Bitmap qrCode = QrCodeGenerator.generate(rewardId + "", 800);

            ImageView qr = (ImageView) rewardUsed.findViewById(R.id.img_qrcode);
            qr.setImageBitmap(qrCode);
            if (act.rewardBitmap != null) {
                imgCard.setImageBitmap(act.rewardBitmap);
                Log.d("cardimage ", imgCard.getWidth() + ";" + imgCard.getHeight());
            }
            rewardname.setText(rewardName);
            cardname.setText(cardName);
            rewardCode.setText(rewardId);
            rewardUsername.setText(AppUtils.getUsername(act));
            rewardDate.setText(AppUtils.formatDateTime(timestamp, act.getResources().getConfiguration().locale));
            // With storage permission the receipt is captured now. If a rationale is due, a
            // snackbar points to settings and nothing is saved. Otherwise the receipt and code are
            // stashed for onRequestPermissionsResult before asking.
            if (act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Do the file write
                AppUtils.captureViewToGallery(act, act.rootView, rewardUsed, act.getString(R.string.savereceipt), act.itemId, "Saved an image for transaction " + rewardId + "(used points)");
            } else {
                // Request permission from the user
                if (act.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    View parentLayout = act.findViewById(R.id.content);
                    AppUtils.showSettingsSnackbar(parentLayout, "For save image please enable storage permission", act);
                } else {
                    act.pendingView = rewardUsed;
                    act.pendingCode = rewardId;
                    act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1247);
                }
            }

            if (rewardId != null) {
                String detail = "<br>\n<p><b>Code: </b><b>" + rewardId + "<b></p>";
                dialogMessage = String.format(dialogMessage, detail);
            } else {
                dialogMessage = String.format(dialogMessage, " ");
            }
            dialogTitle = act.getResources().getString(R.string.done);


        } else {
            dialogTitle = act.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_title);
            dialogMessage = act.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_msg);
            String dialogButtonText = act.getResources().getString(R.string.cancel);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCancelable(false);
        LayoutInflater layoutInflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_custom_alert_layout, null);
        ImageView qrcode = view.findViewById(R.id.image_alert_qrcode);
        builder.setView(view);
        // The dialog's QR is drawn only when the response carried an id.
        if (rewardId != null) {
            Bitmap qrCode = QrCodeGenerator.generate(rewardId, 800);
            qrcode.setImageBitmap(qrCode);
        }
        act.redeemDialog = builder.create();
        // A transparent window background lets the custom layout's own background show instead of
        // the default dialog frame.
        act.redeemDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        act.redeemDialog.show();
        // These lookups come after show() because the dialog's content view is only installed when
        // it is first shown.
        TextView alert_title = (TextView) act.redeemDialog.findViewById(R.id.tv_were_success);
        alert_title.setText(String.format(act.getText(R.string.used_point_successfully).toString(), point));
        TextView tvCouponCode = (TextView) act.redeemDialog.findViewById(R.id.tv_coupon_code_use);
        tvCouponCode.setText("Code: " + rewardId);
        Button doneButton = (Button) act.redeemDialog.findViewById(R.id.bt_done);

        doneButton.setOnClickListener(new DismissDialogClickListener(act));
    }
}
