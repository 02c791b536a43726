/*
 * Shows the detail screen for one card and keeps it in step with the card rows held by
 * CardProvider. refreshCardView is the central step: it reads the cards table and the online-cards
 * table for the current cardId and sets every block of the layout from them. These blocks include
 * the thumbnail and its badge, the dates, the buy button, the switches, the map, the referrer, the
 * plastic card, the level and the branch. Pull-to-refresh and becoming visible start a
 * LoadCardTask, and the search and bind tasks report back through onPostExecute, keyed by the
 * bundle's "task" string. Button clicks go through one listener, and dialog confirmations go
 * through a second one that reads pendingAction.
 */
package com.synera.cards.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.synera.cards.client.BranchesActivity;
import com.synera.cards.client.MapActivity;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.client.view.CardImageTransformation;
import com.synera.cards.yaowarat.R;

import app.feed.TaskFragment;

import app.task.SearchOoiTask;
import app.task.SearchOoiByOoiTask;
import app.task.DeleteCardTask;
import app.task.BaseBundleTask;
import app.task.LoadCardTask;
import app.task.BindRefererTask;

import app.cards.AppUtils;
import app.cards.ImageLoader;

import app.config.ApiConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One object serves as the view click listener, the dialog button listener, the swipe-refresh
 * listener, the payment listener and the callback for bundle tasks, so each callback has to work
 * out its own case from the view id, pendingAction or the result's "task" key.
 */
public class InformationFragment extends TaskFragment implements PaymentProcess.PaymentListener, View.OnClickListener, DialogInterface.OnClickListener, BaseBundleTask.TaskCallback, SwipeRefreshLayout.OnRefreshListener {
    /**
     * refreshCardView sets these from the cards table on each redraw, and the click, badge,
     * date-colour and buy-button logic then read them; isOwner comes from the arguments or from
     * setCardArgs instead.
     */
    private boolean isExpired, isNearExpire, isOwner, isNewCard;
    /**
     * A 4x5 colour matrix: each of red, green and blue becomes 0.30R + 0.30G + 0.33B, and alpha
     * passes through unchanged, so expired thumbnails are drawn in gray.
     */
    float[] grayscaleMatrix = new float[]{
            0.30f, 0.30f, 0.33f, 0.0f, 0.0f,
            0.30f, 0.30f, 0.33f, 0.0f, 0.0f,
            0.30f, 0.30f, 0.33f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
    };
    /**
     * Inflated once in onCreateView and reused by every referrer dialog; showReferrerDialog
     * detaches it from its earlier dialog before attaching it again.
     */
    View referrerDialogView;
    private EditText refererInput;
    private ContentResolver contentResolver;
    /**
     * Set in onAttach when the host activity implements InformationCallback; refreshCardView reads
     * getStatus() from it when it picks the thumbnail badge.
     */
    InformationCallback statusSource;

    private SwipeRefreshLayout swipeLayout;
    TextView plasticNameView;

    private View rootView;
    /**
     * 1 when the online row's subscribed column is "Y", 2 when it is "W", and 0 for any other
     * non-expired value; an expired card leaves the earlier value in place.
     */
    private int subscriptionState = 0;
    String cardId;

    /**
     * Created on the first refreshCardView and then updated in place, so PaymentProcess sees the
     * id, name, description, price and subscription flag of the latest redraw.
     */
    private OnlineCard card;

    private ColorFilter grayFilter = new ColorMatrixColorFilter(grayscaleMatrix);
    /**
     * Guards onRefresh so that a second swipe or visibility change starts no new LoadCardTask
     * while one is pending; it changes only through setRefreshing.
     */
    private boolean isRefreshing = false;

    /**
     * Static, so one dialog slot is shared by all instances; it is shown while a referrer is being
     * bound and dismissed in onPostExecute or onCancelled.
     */
    public static ProgressDialog progressDialog = null;

    /**
     * Tells the shared dialog listener which confirmation is pending: 1 binds a referrer and 2
     * deletes the card. Any other value makes the positive button do nothing.
     */
    private int pendingAction = 0;

    @Override
    public void onPaymentSucceeded(String orderID) {
        // Opens the web screen for the order first, and then hands the order id back to the caller
        // under "cardid" with RESULT_OK before it closes the host activity.
        Intent i = new Intent(getContext(), WebActivity.class);
        i.putExtra("extra.id", orderID);
        startActivity(i);

        Bundle bundle = new Bundle();
        bundle.putString("cardid", orderID);

        Intent result = new Intent();
        result.putExtras(bundle);

        // getActivity() must not be null here; the payment callback is expected to arrive while
        // the fragment is still attached.
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    @Override
    public void onPurchaseStarted(String orderId) {
        // Redraws from the provider so the buy button shows the state after the purchase started;
        // onPaymentFailed does the same.
        refreshCardView();
    }

    @Override
    public void onSubscribeClick() {
    }

    @Override
    public void onPaymentFailed(String exception) {
        refreshCardView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code leads to a redraw; other results go only to the superclass.
        if (requestCode == 2011) {
            refreshCardView();
        }
    }

    /**
     * Implemented by the host activity. refreshCardView treats status 1 as a new card and status 3
     * as a card that still needs verification.
     */
    public interface InformationCallback {
        public int getStatus();
    }

    /**
     * A host that does not implement InformationCallback leaves statusSource null, and
     * refreshCardView then skips the status checks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached for the many queries in refreshCardView and updateBuyButton, so those methods
        // need the fragment to be attached first.
        contentResolver = context.getContentResolver();
        try {
            statusSource = (InformationCallback) context;
        } catch (ClassCastException e) {
            statusSource = null;
        }
    }

    @Override
    public void onCancelled() {
        // Undoes what a started task showed: the shared progress dialog is closed if it is up, and
        // the main content is made visible again.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (rootView != null) {
            rootView.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        Log.d("mymy click id", String.valueOf(viewId));
        // Tapping the thumbnail opens the full card image only for the owner of a card that has
        // not expired; otherwise the tap does nothing.
        if (viewId == R.id.fragment_info_icon) {
            if (isOwner) {
                if (!isExpired) {
                    Intent intent = new Intent(getContext(), OnlineCardImageActivity.class);
                    Bundle mapbundle = new Bundle();
                    mapbundle.putString("cardid", cardId);
                    intent.putExtras(mapbundle);
                    startActivity(intent);
                }
            }
        } else if (viewId == R.id.fragment_info_button_buy) {
            Log.d("mymy buyCARd", "yoyo");
            // PaymentProcess gets the card as filled in by the last refreshCardView, price
            // included, and calls back through the PaymentListener methods above.
            PaymentProcess paymentProcess = new PaymentProcess((AppCompatActivity) getActivity(), card, this);
            paymentProcess.confirmSubscribe();
        } else if (viewId == R.id.fragment_info_button_remove) {
            // Set before the dialog opens so that the positive button, routed to
            // onClick(DialogInterface, int), starts a delete rather than a referrer bind; "no" has
            // no listener and leaves pendingAction as it is.
            pendingAction = 2;
            new AlertDialog.Builder(getContext())
                    .setTitle(AppUtils.getStringById(getContext(), R.string.action_remove_card))
                    .setMessage(AppUtils.getStringById(getContext(), R.string.MSG_DELETE_CONFIRM_MSG))
                    .setPositiveButton(AppUtils.getStringById(getContext(), R.string.yes), this)
                    .setNegativeButton(AppUtils.getStringById(getContext(), R.string.no), null)
                    .show();
        } else if (viewId == R.id.fragment_info_branches) {
            // The branch list gets the card's tags from getBranchTags, which looks in the online
            // table first and then in the cards table.
            Intent intent = new Intent(getContext(), BranchesActivity.class);
            Bundle mapbundle = new Bundle();
            mapbundle.putString("tags", getBranchTags());
            mapbundle.putString("cardid", cardId);
            intent.putExtras(mapbundle);
            startActivity(intent);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the root view is kept because refreshCardView, the task
        // results and the static helpers all look up child views through it.
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // The swipe spinner cycles through the four listed colours.
        swipeLayout.setColorSchemeResources(R.color.accent, R.color.accent, R.color.accent, android.R.color.white);

        TextView verifyMsg = rootView.findViewById(R.id.fragment_info_verify_msg);
        // AppCompatResources is used so the drawable also loads where the platform loader cannot
        // read that drawable type.
        Drawable verifyIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_unapproved);
        verifyMsg.setCompoundDrawablesWithIntrinsicBounds(verifyIcon, null, null, null);

        swipeLayout.setOnRefreshListener(this);

        // Inflated with no parent because it is placed into an AlertDialog later, through
        // showReferrerDialog.
        referrerDialogView = inflater.inflate(R.layout.dialog_referer, null);
        refererInput = referrerDialogView.findViewById(R.id.input_referer);
        // Arguments are optional; without them, or without "arg_cardid", nothing is loaded until
        // setCardArgs and a refresh supply an id. A missing "arg_isowner" counts as owner.
        if (getArguments() != null) {
            cardId = getArguments().getString("arg_cardid");
            isOwner = getArguments().getBoolean("arg_isowner", true);
            if (cardId != null) {
                // Draws the stored data at once and then asks LoadCardTask for newer data, so the
                // screen is filled before the network answers.
                refreshCardView();
                this.onRefresh();
            }
        }

        return rootView;
    }

    @Override
    public void onPostExecute(Object resultObject) {
        // Every task delivers a Bundle whose "task" string picks the branch below; an unknown
        // value is ignored.
        Bundle result = (Bundle) resultObject;
        // A null context means the fragment is no longer attached, so the result is dropped
        // instead of touching views or resources.
        if (getContext() != null) {
            // A search by tags only refreshes the map; the hours and contact come with the search
            // by OOI id.
            if (result.getString("task").contentEquals("SearchOOI")) {
                if (result.getBoolean("status")) {
                    showMapImage(result.getString("ooi"));
                }
            } else if (result.getString("task").contentEquals("SearchOOIbyOOI")) {
                if (result.getBoolean("status")) {
                    showMapImage(result.getString("ooi"));
                    TextView contactView = rootView.findViewById(R.id.fragment_info_contact);
                    TextView dateView = rootView.findViewById(R.id.fragment_info_date);


                    // getString returns null for a missing "tel" key, which would throw on
                    // isEmpty, so the task is expected to always put the key.
                    String telStr = result.getString("tel");
                    String newLine = "";
                    if (!telStr.isEmpty())
                        newLine += "📞" + telStr;

                    Calendar now = Calendar.getInstance();
                    Locale locale = getResources().getConfiguration().locale;
                    String dateText = "";

                    // index 0 is Monday, matching getDayName
                    int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    // Example for today: DAY_OF_WEEK is 1 on Sunday, so (1 + 5) % 7 = 6, the last
                    // row; Monday is 2, which gives 0. The opening hours are shown only when
                    // "working" is true.
                    if (result.containsKey("working") && result.getBoolean("working")) {
                        StringBuilder strBuilder = new StringBuilder();
                        // Builds seven lines, Monday first, each "day<TAB>start - end", or
                        // "day<TAB>Closed" when either key for that day is missing.
                        for (int i = 0; i < 7; i++) {
                            String start = "start" + i;
                            String end = "end" + i;
                            if (result.containsKey(start) && result.containsKey(end)) {
                                strBuilder.append(getDayName(i, locale));
                                strBuilder.append("\t");
                                strBuilder.append(result.getString(start));
                                strBuilder.append(" - ");
                                strBuilder.append(result.getString(end));
                            } else {
                                strBuilder.append(getDayName(i, locale));
                                strBuilder.append("\t");
                                strBuilder.append("Closed");
                            }
                            // There is no newline after the last day, so the hidden hours view
                            // ends without an empty line.
                            if (i < 6) strBuilder.append("\n");
                        }
                        TextView hideTimeView = rootView.findViewById(R.id.fragment_info_hidetime);
                        hideTimeView.setText(strBuilder.toString());
                        String strDate = "Closed";
                        // Whether today counts as open depends only on whether the "start" key
                        // exists; a day without it stays "Closed".
                        if (result.containsKey("start" + today)) {
                            Log.d("mymy today", "yo");
                            String startDay = result.getString("start" + today);
                            String endDate = result.getString("end" + today);

                            // Times are parsed as "HH:mm" and only hour and minute are used, so
                            // the date part of the parsed Date does not matter.
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            try {
                                Date openTime = sdf.parse(startDay);
                                Date closeTime = sdf.parse(endDate);

                                Calendar openTimeCal = Calendar.getInstance();
                                openTimeCal.setTime(openTime);
                                int openTimeHr = openTimeCal.get(Calendar.HOUR_OF_DAY);
                                int openTimeMn = openTimeCal.get(Calendar.MINUTE);
                                Calendar closeTimeCal = Calendar.getInstance();
                                closeTimeCal.setTime(closeTime);
                                int closeTimeHr = closeTimeCal.get(Calendar.HOUR_OF_DAY);
                                int closeTimeMn = closeTimeCal.get(Calendar.MINUTE);
                                Calendar nowTimeCal = Calendar.getInstance();
                                int nowTimeHr = nowTimeCal.get(Calendar.HOUR_OF_DAY);
                                int nowTimeMn = nowTimeCal.get(Calendar.MINUTE);
                                // Both ends and the current time are turned into minutes since
                                // midnight. Example: open 09:00 is 540, close 17:30 is 1050 and
                                // now 12:15 is 735, so it reads "Open today 09:00 - 17:30".
                                long open = openTimeHr * 60 + openTimeMn;
                                long close = closeTimeHr * 60 + closeTimeMn;
                                long nowTime = nowTimeHr * 60 + nowTimeMn;

                                Log.d("mymy time", openTimeHr + ":" + openTimeMn + ";" + nowTimeHr + ":" + nowTimeMn + ";" + closeTimeHr + ";" + closeTimeMn);
                                // Both bounds are inclusive. A span past midnight such as
                                // 22:00-02:00 gives open 1320 and close 120, which no time can
                                // meet, so it always reads "Open at".
                                if (open <= nowTime && close >= nowTime) {
                                    strDate = "Open today " + startDay + " - " + endDate;
                                } else {
                                    strDate = "Open at " + startDay + " - " + endDate;
                                }
                            } catch (ParseException e) {
                                strDate = "Closed";
                            }
                        }

                        // The date line works as a toggle: tapping it shows or hides the full week
                        // list through toggleHideTime.
                        dateText = "📅 " + strDate + " ▴";
                        dateView.setText(dateText);
                        dateView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                toggleHideTime(InformationFragment.this);
                            }
                        });
                        contactView.setVisibility(View.VISIBLE);
                        dateView.setVisibility(View.VISIBLE);
                    } else {
                        contactView.setVisibility(View.GONE);
                    }

                    Log.d("mymy moreInfo", newLine);

                    contactView.setText(newLine);
                }
            } else if (result.getString("task").contentEquals("bindreferer")) {
                // The progress dialog from onClick(DialogInterface, int) is closed whatever the
                // outcome, before the button is updated.
                Button refererButton = rootView.findViewById(R.id.fragment_info_referer_add);
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // On success the button shows the bound code and is disabled, which matches how
                // refreshCardView shows a card that already has a referrer.
                if (result.getBoolean("status")) {
                    refererButton.setText(result.getString("referer"));
                    refererButton.setEnabled(false);
                } else {
                    // On failure the button goes back to its "add referrer" text, so the user can
                    // open the dialog again.
                    AppUtils.showErrorDialog(result.getString("msg"), getActivity());
                    refererButton.setText(getString(R.string.add_referrer));
                }
            } else if (result.getString("task").contentEquals("bindplastic")) {
                // A bound plastic card changes stored rows, so the view is redrawn at once and a
                // reload is started for newer server data.
                if (result.getBoolean("status")) {
                    refreshCardView();
                    this.onRefresh();
                } else {
                    AppUtils.showErrorDialog(result.getString("msg"), getContext());
                }
            }
        }
    }

    /**
     * The progress, pre-execute, reattach and all-finished callbacks need no work here; the
     * fragment reacts only to results in onPostExecute.
     */
    @Override
    public void onProgressUpdate(Bundle result) {

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onRefresh() {
        // Sets the flag before starting, so repeated calls wait until refreshCardView or
        // setRefreshing(false) clears it.
        if (!isRefreshing) {
            setRefreshing(true);
            // "fragmentrefresh" is passed as the task tag.
            new LoadCardTask(getContext(), cardId, true, "fragmentrefresh").execute(0);
        }
    }

    private void showMapImage(String ooi) {
        ImageView mapImageView = rootView.findViewById(R.id.fragment_info_map);
        // The waiting placeholder is shown at once, so the last card's map does not stay visible
        // while the new one loads.
        mapImageView.setImageResource(R.drawable.ic_cover_waiting);
        // The marker image URL uses the card id with every "OL" removed; for example "OL123"
        // becomes ".../getcardimg/123/marker".
        String markerUrl = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL", "") + "/marker";
        // If the fragment has already lost its activity, getActivity() returns null, the
        // NullPointerException is caught, and the placeholder stays.
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Width in density-independent pixels minus 16. Example: 1080 px at density 2.625
            // gives 411.4 - 16 = 395.4, which becomes 395; the height is a fixed 150.
            int width = (int) ((displayMetrics.widthPixels / displayMetrics.density) - 16);
            int height = 150;
            // A tap on the map opens the full map screen for this card.
            mapImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MapActivity.class);
                    intent.putExtra("cardid", cardId);
                    startActivity(intent);
                }
            });
            String mapUrl = buildMapUrl(ooi, width, height, markerUrl);
            Log.d("mymy url", mapUrl);
            ImageLoader.getInstance(getContext()).loadWithDrawable(
                    mapUrl,
                    mapImageView,
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cover_waiting, null),
                    0,
                    0);
        } catch (NullPointerException e) {
        }
    }

    private String getBranchTags() {
        // The online-cards row, matched on _id, is read first; if there are several rows the last
        // one wins.
        Cursor cursor = getActivity().getContentResolver().query(
                CardProvider.CARDS_ONLINE_URI,
                new String[]{"tags"},
                String.format("%s like ?", "_id"),
                new String[]{cardId},
                null);
        String tags = "";
        while (cursor.moveToNext()) {
            tags = cursor.getString(0);
        }
        cursor.close();

        // A null column, the literal text "null" or an empty string all count as no tags, and the
        // cards table, matched on card_id, is tried next.
        if (tags == null || tags.contentEquals("null") || tags.length() < 1) {
            cursor = getActivity().getContentResolver().query(
                    CardProvider.CARDS_URI,
                    new String[]{"tags"},
                    String.format("%s like ?", "card_id"),
                    new String[]{cardId},
                    null);
            tags = "";
            while (cursor.moveToNext()) {
                tags = cursor.getString(0);
            }
            cursor.close();
        }
        // The result can be null when the cards-table column itself is null; otherwise it is a
        // string, empty when no row matched.
        return tags;
    }

    private String buildMapUrl(String ooiID, int width, int height, String pinmarkUrl) {
        // The OOI id, size and marker URL fill the placeholders, and the current time in
        // milliseconds is added as "refresh", so each call builds a different URL.
        return String.format("https://maps.example/mmmap/snippet/?HD=1&locale=th&zoom=15&ooi=%s&width=%d&height=%d&pinmark=icon:%s;offsetX:center;offsetY:bottom;&refresh=" + System.currentTimeMillis(), ooiID, width, height, pinmarkUrl);
    }

    final String getPlasticCode() {
        // Reads the plastic code of the online-cards row; a null column or no row gives null.
        Cursor ooiIDCursor = getActivity().getContentResolver().query(
                CardProvider.CARDS_ONLINE_URI,
                new String[]{"plastic_code"},
                "_id like ? ",
                new String[]{cardId},
                null);
        String plasticName = null;
        if (ooiIDCursor != null && ooiIDCursor.moveToFirst()) {
            plasticName = ooiIDCursor.getString(0);
            if (plasticName != null) {
                // Spaces are stripped, so "1234 5678" is returned as "12345678".
                plasticName = ooiIDCursor.getString(0).replace(" ", "");
            }
            ooiIDCursor.close();
        }
        return plasticName;
    }

    private void updateBuyButton(Button buyBtn, boolean showRenew) {

        TextView renewTextView = (TextView) rootView.findViewById(R.id.fragment_info_renew);
        // Enables the button and resets the renew label first; the callers in refreshCardView
        // disable it again afterwards where needed, so the order of those calls matters.
        buyBtn.setEnabled(true);
        renewTextView.setText(getResources().getString(R.string.card_info_button_buy));
        boolean isPublished = false;
        Uri targetTable = CardProvider.CARDS_ONLINE_URI;

        Cursor published = getActivity().getContentResolver().query(
                targetTable,
                new String[]{"publish"},
                "_id like ? ",
                new String[]{cardId},
                null);

        if (published != null && published.moveToFirst()) {
            String result = published.getString(0);
            // The flag is true when publish is anything other than "Y", and also false when there
            // is no row, so the buy path below runs for a "Y" row or no row.
            isPublished = !result.contentEquals("Y");
            published.close();
        }
        // A row that is not "Y" skips straight to the disabled "at store" state at the end.
        if (!isPublished) {
            Cursor selfsubscribe = getActivity().getContentResolver().query(
                    targetTable,
                    new String[]{"self_subscribe"},
                    "_id like ? ",
                    new String[]{cardId},
                    null);

            boolean isSelfSubscribe = false;

            if (selfsubscribe != null && selfsubscribe.moveToFirst()) {
                // The buy path runs only when self_subscribe is non-zero; zero or no row also ends
                // in the "at store" state.
                isSelfSubscribe = selfsubscribe.getInt(0) != 0;
            }
            if (selfsubscribe != null) selfsubscribe.close();

            // Every branch in this block returns early, so the fallback below only runs for cards
            // that cannot be bought in the app.
            if (isSelfSubscribe) {
                String amount = "0";

                Cursor cursor = this.contentResolver.query(
                        targetTable,
                        new String[]{"price"},
                        "_id like ?",
                        new String[]{this.cardId},
                        null);
                // Without a price row the amount stays "0" and the card is treated as free.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    amount = cursor.getString(0);
                }
                if (cursor != null) cursor.close();
                // The price must be an integer string; a value such as "99.50" makes
                // Integer.valueOf throw NumberFormatException.
                card.price = Integer.valueOf(amount);
                // For free cards the button keeps the plain "buy" text; for priced cards it shows
                // the amount formatted as THB. In both cases showRenew swaps in the renew text and
                // reveals the renew label.
                if (amount.contentEquals("0")) {
                    if (showRenew){
                        buyBtn.setText(getResources().getString(R.string.card_info_renew));
                        renewTextView.setVisibility(View.VISIBLE);
                    }else{
                        renewTextView.setVisibility(View.INVISIBLE);
                        buyBtn.setText(getResources().getString(R.string.card_info_button_buy));
                    }
                } else {
                    if (showRenew){
                        buyBtn.setText(getResources().getString(R.string.card_info_renew));
                        renewTextView.setVisibility(View.VISIBLE);
                    }else{
                        renewTextView.setVisibility(View.INVISIBLE);
                        buyBtn.setText(AppUtils.formatCurrency(getActivity(), card.price, "THB"));
                    }

                }
                return;
            }
        }

        // Fallback for cards that are not for sale in the app: the button reads "at store" and
        // stays disabled.
        buyBtn.setText(R.string.card_info_button_atstore);
        buyBtn.setEnabled(false);
    }

    /**
     * Hiding uses GONE rather than INVISIBLE, so the hidden block also gives up its space in the
     * layout.
     */
    private void setViewVisible(int viewId, boolean visible) {
        View view = rootView.findViewById(viewId);
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setBranchesVisible(boolean visible) {
        Button branchBtn = rootView.findViewById(R.id.fragment_info_branches);
        if (visible) {
            // The drawable is wrapped before tinting, so the tint applies to this wrapped copy.
            Drawable branchIcon = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_allbrances, null));
            DrawableCompat.setTint(branchIcon, ResourcesCompat.getColor(getResources(), R.color.accent, null));
            branchBtn.setCompoundDrawablesWithIntrinsicBounds(branchIcon, null, null, null);

            branchBtn.setVisibility(View.VISIBLE);
            branchBtn.setOnClickListener(this);
            branchBtn.setTextColor(ResourcesCompat.getColor(getResources(), R.color.accent, null));
        } else {
            branchBtn.setVisibility(View.GONE);
        }
    }

    public void refreshCardView() {

        // Any redraw ends the pull-to-refresh spinner and clears the isRefreshing guard, so the
        // next swipe can start a load.
        if (isRefreshing) {
            setRefreshing(false);
        }
        // The card object is kept across redraws; each redraw overwrites the fields it can read.
        if (card == null) {
            card = new OnlineCard();
        }
        // Before onCreateView there is no layout, so the method only creates the card object and
        // does nothing else.
        if (rootView != null) {
            card.id = cardId;
            long currentTimeStamp = System.currentTimeMillis() / 1000L;
            // expire_date and created are read as Unix seconds, to compare with currentTimeStamp;
            // with no row both stay 0.
            Cursor cursor = getActivity().getContentResolver().query(
                    CardProvider.CARDS_URI,
                    new String[]{"expire_date", "created"},
                    "card_id LIKE ?",
                    new String[]{cardId},
                    "card_id asc limit 1");
            long expireDate = 0;
            long syncDate = 0;
            if (cursor.moveToNext()) {
                expireDate = cursor.getLong(0);
                syncDate = cursor.getLong(1);
            }
            cursor.close();
            // The card is new when it was created less than 86400 seconds (one day) ago; a missing
            // row gives 0, which is never new.
            isNewCard = currentTimeStamp - 86400 < syncDate;

            // An expiry of 0 means the card does not expire, so neither flag is set.
            if (expireDate == 0) {
                this.isExpired = false;
                this.isNearExpire = false;
            } else {
                this.isExpired = expireDate < currentTimeStamp;
                // Near expiry means less than 2592000 seconds (30 days) left. Example: ten days
                // left is 864000, so the card is near expiry. An expired card gives a negative
                // difference and so is also near expiry.
                this.isNearExpire = (expireDate - (System.currentTimeMillis() / 1000L)) < 2592000;
            }

            Log.d("mymy isExprie", String.valueOf(this.isExpired));
            Log.d("mymy isNearExpire", String.valueOf(this.isNearExpire));
            Cursor ssCursor = this.contentResolver.query(
                    CardProvider.CARDS_ONLINE_URI,
                    new String[]{"subscribed"},
                    "_id like ?",
                    new String[]{this.cardId},
                    null);
            // With no online row, subscriptionState and card.isSubscribed keep their earlier
            // values.
            if (ssCursor != null && ssCursor.getCount() > 0) {
                ssCursor.moveToFirst();
                String status = ssCursor.getString(0);
                // A null status is treated as "N", which falls through to the not-subscribed
                // branch.
                if (status == null){
                    status = "N";
                }
                // Expiry takes precedence: an expired card is never subscribed, whatever the
                // online status says.
                if (this.isExpired) {
                    this.card.isSubscribed = false;

                } else if (status.contentEquals("Y")) {
                    this.subscriptionState = 1;
                    this.card.isSubscribed = true;

                } else if (status.contentEquals("W")) {
                    this.subscriptionState = 2;
                    this.card.isSubscribed = true;

                } else {
                    this.subscriptionState = 0;
                    this.card.isSubscribed = false;
                }
            }
            if (ssCursor != null) ssCursor.close();
            if (this.rootView != null) {

                // The verification notice is hidden first; only the status-3 branch below shows it
                // again.
                ImageView imageView = this.rootView.findViewById(R.id.fragment_info_icon);
                this.rootView.findViewById(R.id.fragment_info_verify).setVisibility(View.GONE);
                ImageLoader imageLoader = ImageLoader.getInstance(getActivity());
                ImageView thumbBadge = (ImageView) rootView.findViewById(R.id.fragment_info_icon_badge);

                Uri cardUri = CardProvider.CARDS_URI;
                Cursor imageCursor = getActivity().getContentResolver().query(
                        cardUri,
                        new String[]{"level_id", "img_update", "thumb_id"},
                        String.format("%s like ?", "card_id"),
                        new String[]{cardId},
                        null);
                String imageUrl = null;
                // Density is cast to int in the URL, so 2.75 becomes 2 and 1.5 becomes 1.
                float density = getContext().getResources().getDisplayMetrics().density;
                if (imageCursor != null && imageCursor.getCount() > 0) {
                    imageCursor.moveToPosition(0);
                    String levelId = imageCursor.getString(imageCursor.getColumnIndex("level_id"));
                    String thumbId = imageCursor.getString(imageCursor.getColumnIndex("thumb_id"));
                    String update = imageCursor.getString(imageCursor.getColumnIndex("img_update"));
                    imageCursor.close();

                    // URL built from the cards table as thumb_id/density/img_update. For example
                    // thumb "t/9", density 3 and update "17" give baseUrl + "t/9/3/17", and
                    // "?level=" with the level id is added to it.
                    imageUrl = ApiConfig.baseUrl + thumbId + "/" + (int) density + "/" + update;
                    // A missing, empty or "0" level in the cards table sends the lookup to the
                    // online table, which has image and img_updated columns; if that row is
                    // absent, the cards-table URL without a level is kept.
                    if (levelId == null || levelId.isEmpty() || levelId.contentEquals("0")) {
                        cardUri = CardProvider.CARDS_ONLINE_URI;
                        imageCursor = getActivity().getContentResolver().query(
                                cardUri,
                                new String[]{"level_id", "img_updated", "image"},
                                String.format("%s like ?", "_id"),
                                new String[]{cardId},
                                null);
                        if (imageCursor != null && imageCursor.getCount() > 0) {
                            imageCursor.moveToPosition(0);
                            levelId = imageCursor.getString(imageCursor.getColumnIndex("level_id"));
                            thumbId = imageCursor.getString(imageCursor.getColumnIndex("image"));
                            update = imageCursor.getString(imageCursor.getColumnIndex("img_updated"));
                            imageUrl = ApiConfig.baseUrl + thumbId + "/" + (int) density + "/" + update;
                            imageUrl += "?level=" + levelId;
                        }
                        if (imageCursor != null) imageCursor.close();
                    } else {
                        imageUrl += "?level=" + levelId;
                    }

                } else {
                    // With no cards-table row the cropped server image is used, with "OL" removed
                    // from the id as in showMapImage.
                    if (imageCursor != null) imageCursor.close();
                    imageUrl = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL", "") + "/crop";
                }

                imageLoader.loadWithMode(imageUrl, imageView, ContextCompat.getDrawable(getContext(), R.drawable.card_thumbnail_loading), 0, 0, 2);
                // The badge is chosen in this order: host status 1 (new), host status 3
                // (verification notice, badge untouched), a card created today (new), expired
                // (gray image and expired badge), near expiry, and otherwise none.
                if (!AppUtils.isDebugShop(getContext())) {

                    if (statusSource != null && statusSource.getStatus() == 1) {
                        imageView.setColorFilter(Color.TRANSPARENT);
                        thumbBadge.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.marker_new_card, null));
                        thumbBadge.setVisibility(View.VISIBLE);
                    } else if (statusSource!=null && statusSource.getStatus() == 3){
                        this.rootView.findViewById(R.id.fragment_info_verify).setVisibility(View.VISIBLE);

                    } else if (isNewCard) {
                        imageView.setColorFilter(Color.TRANSPARENT);
                        thumbBadge.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.marker_new_card, null));
                        thumbBadge.setVisibility(View.VISIBLE);
                    } else {
                        if (isExpired) {
                            imageView.setColorFilter(grayFilter);
                            thumbBadge.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.marker_expired_card, null));
                            thumbBadge.setVisibility(View.VISIBLE);
                        } else if (isNearExpire) {
                            imageView.setColorFilter(Color.TRANSPARENT);
                            thumbBadge.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_expiring_card, null));
                            thumbBadge.setVisibility(View.VISIBLE);
                        } else {
                            imageView.setColorFilter(Color.TRANSPARENT);
                            thumbBadge.setVisibility(View.GONE);

                        }
                    }
                } else {
                    imageView.setColorFilter(Color.TRANSPARENT);
                    thumbBadge.setVisibility(View.GONE);

                }
                imageView.setOnClickListener(this);
            }

            Cursor c;
            // Owners read name and description from the cards table by card_id, and everyone else
            // reads them from the online table by _id; the two tables name the description column
            // differently.
            if (this.isOwner) {
                c = this.contentResolver.query(
                        CardProvider.CARDS_URI,
                        new String[]{"name"},
                        "card_id like ?",
                        new String[]{this.cardId},
                        null);
            } else {
                c = this.contentResolver.query(
                        CardProvider.CARDS_ONLINE_URI,
                        new String[]{"name"},
                        "_id like ?",
                        new String[]{this.cardId},
                        null);
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                this.card.name = c.getString(0);
                ((TextView) this.rootView.findViewById(R.id.fragment_info_name)).setText(c.getString(0));
            }
            if (c != null) c.close();
            if (this.isOwner) {
                c = this.contentResolver.query(
                        CardProvider.CARDS_URI,
                        new String[]{"card_description"},
                        "card_id like ?",
                        new String[]{this.cardId},
                        null);
            } else {
                c = this.contentResolver.query(
                        CardProvider.CARDS_ONLINE_URI,
                        new String[]{"description"},
                        "_id like ?",
                        new String[]{this.cardId},
                        null);
            }
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                this.card.description = c.getString(0);
                ((TextView) this.rootView.findViewById(R.id.fragment_info_carddescription)).setText(c.getString(0));
                // The main content becomes visible once a description is found; the last line of
                // this method shows it in any case.
                if (rootView != null) {
                    rootView.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                }
            }

            if (c != null) c.close();
            boolean showUsageDate = this.isOwner;
            Log.d("mymy showUsageDate:", String.valueOf(showUsageDate));

            Uri targetTable = CardProvider.CARDS_URI;

            c = this.contentResolver.query(
                    targetTable,
                    new String[]{"created", "expire_date", "sscreated"},
                    "card_id LIKE ?",
                    new String[]{this.cardId},
                    null);


            // The subscription block appears only when a cards-table row exists.
            if (c != null && c.getCount() > 0) {
                setViewVisible(R.id.fragment_info_subscription_block, true);
                c.moveToFirst();
                Integer createDate = c.getInt(c.getColumnIndex("created"));
                Integer expireDateValue = c.getInt(c.getColumnIndex("expire_date"));
                Integer createPendingDate = c.getInt(c.getColumnIndex("sscreated"));
                Log.d("mymy date xcreate:", String.valueOf(createPendingDate));
                Log.d("mymy date xexpire:", String.valueOf(expireDateValue));

                Integer showDate = createPendingDate == 0 ? createDate : createPendingDate;
                Locale thai = getResources().getConfiguration().locale;
                TextView issueDateTxt = rootView.findViewById(R.id.fragment_info_issue);
                TextView expireDateTxt = rootView.findViewById(R.id.fragment_info_expire);
                TextView expired = rootView.findViewById(R.id.fragment_info_label_expire);
                Log.d("mymy date create:", String.valueOf(showDate));
                Log.d("mymy date expire:", String.valueOf(expireDateValue));

                // The issue date uses the created column.
                issueDateTxt.setText(AppUtils.formatDate(createDate, thai));
                // The date colour follows the flags set above: red when expired, orange when near
                // expiry and black otherwise. Because an expired card is also near expiry, red has
                // to be checked first.
                if (isExpired) {
                    expireDateTxt.setTextColor(Color.rgb(255, 0, 0));
                    expired.setTextColor(Color.rgb(255, 0, 0));
                } else if (isNearExpire) {
                    expireDateTxt.setTextColor(Color.rgb(0xff, 0x92, 0x00));
                    expired.setTextColor(Color.rgb(0xff, 0x92, 0x00));

                } else {
                    expireDateTxt.setTextColor(Color.rgb(0, 0, 0));
                    expired.setTextColor(Color.rgb(0, 0, 0));
                }
                // An expiry below 1, including 0 for a card that does not expire, is shown as "-".
                if (expireDateValue < 1) {
                    expireDateTxt.setText("-");
                } else {
                    expireDateTxt.setText(AppUtils.formatDate(expireDateValue, thai));
                }
            } else {
                setViewVisible(R.id.fragment_info_subscription_block, false);
            }
            if (c != null) c.close();
            Button buyBtn = rootView.findViewById(R.id.fragment_info_button_buy);
            // The renew label starts out invisible; updateBuyButton shows it only when showRenew
            // is true.
            rootView.findViewById(R.id.fragment_info_renew).setVisibility(View.INVISIBLE);
            Log.d("mymy issubscribe", String.valueOf(this.subscriptionState));

            // The isDebugShop check hides the buy button and skips all purchase logic.
            if (AppUtils.isDebugShop(getContext())) {
                buyBtn.setVisibility(View.GONE);
            } else {
                buyBtn.setVisibility(View.VISIBLE);
                buyBtn.setOnClickListener(this);
                // A subscribed card can only be renewed when near expiry; otherwise
                // updateBuyButton sets the price text and the button is disabled right after,
                // because updateBuyButton always enables it.
                if (this.subscriptionState == 1) {
                    if (isNearExpire) {
                        updateBuyButton(buyBtn, true);
                    } else {
                        updateBuyButton(buyBtn, false);
                        buyBtn.setEnabled(false);
                    }
                } else if (this.subscriptionState == 2) {
                    buyBtn.setEnabled(false);
                    buyBtn.setText("Waiting");
                } else {
                    // For unsubscribed cards, ffull equal to 1 means the quota is full:
                    // updateBuyButton runs first for its label handling, and then its text and
                    // enabled state are overridden.
                    boolean isCardFull = false;
                    Uri cardTable = CardProvider.CARDS_ONLINE_URI;
                    Cursor cardOnline_c = getContext().getContentResolver().query(
                            cardTable,
                            new String[]{"ffull"},
                            "_id like ? ",
                            new String[]{cardId},
                            null);
                    if (cardOnline_c != null && cardOnline_c.moveToFirst()) {
                        int result = cardOnline_c.getInt(0);
                        isCardFull = result == 1;
                        cardOnline_c.close();
                    }
                    if (isCardFull) {
                        updateBuyButton(buyBtn, false);
                        buyBtn.setText(getResources().getString(R.string.card_full_quata));
                        buyBtn.setEnabled(false);
                    } else {
                        updateBuyButton(buyBtn, false);
                    }
                }
            }

            TextView removeBtn = rootView.findViewById(R.id.fragment_info_button_remove);
            removeBtn.setOnClickListener(this);
            // The remove button is shown only for expired cards.
            setViewVisible(R.id.fragment_info_button_remove, isExpired);
            SwitchCompat noti = (SwitchCompat) this.rootView.findViewById(R.id.fragment_info_noti);
            SwitchCompat hide = (SwitchCompat) this.rootView.findViewById(R.id.fragment_info_hide);
            // Both switches share the same thumb and track colour lists: the accent colour when
            // checked, and light gray or a translucent dark track when unchecked.
            int[][] thumbStates = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{-android.R.attr.state_checked} // unchecked
            };

            int[] thumbColors = new int[]{
                    ResourcesCompat.getColor(getResources(), R.color.accent, null),
                    Color.parseColor("#f1f1f1")
            };
            ColorStateList thumbColorStateList = new ColorStateList(thumbStates, thumbColors);
            int[][] trackStates = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{-android.R.attr.state_checked} // unchecked
            };

            // lighten the accent color in HSL space for the checked track
            int accentColor = ResourcesCompat.getColor(getResources(), R.color.accent, null);
            float[] hsv = new float[3];
            Color.colorToHSV(accentColor, hsv);
            float hue = hsv[0];
            float saturation = hsv[1];
            float value = hsv[2];
            // HSV is converted to HSL here. Example: accent with s=1 and v=0.5 gives
            // doubleLightness 0.5, HSL saturation 1 and lightness 0.25, which becomes 0.62 after
            // the 0.37 lift.
            float doubleLightness = (2.0f - saturation) * value;
            float hslSaturation = saturation * value / (doubleLightness < 1.0f ? doubleLightness : 2.0f - doubleLightness);
            float[] hsl = new float[]{hue, hslSaturation > 1.0f ? 1.0f : hslSaturation, doubleLightness / 2.0f};
            hsl[2] += 0.37f;
            // A lightness above 1 after the lift is set to 0.9 instead of being clamped to 1,
            // which keeps the track from turning pure white.
            if (hsl[2] > 1) {
                hsl[2] = 0.9f;
            }
            float lightness = hsl[2];
            // Back to HSV. Continuing the example: chroma = 1 * (1 - 0.62) = 0.38, value = 0.62 +
            // 0.38 = 1.0, and HSV saturation = 2 * 0.38 / 1.0 = 0.76.
            float chroma = hsl[1] * (lightness < 0.5 ? lightness : 1.0f - lightness);
            float[] lightHsv = new float[3];
            lightHsv[0] = hsl[0];
            float lightValue = lightness + chroma;
            lightHsv[1] = 2.0f * chroma / lightValue;
            lightHsv[2] = lightValue;
            int[] trackColors = new int[]{
                    Color.HSVToColor(lightHsv),
                    Color.parseColor("#42221f1f")
            };
            ColorStateList trackColorStateList = new ColorStateList(trackStates, trackColors);

            noti.setThumbTintList(thumbColorStateList);
            noti.setTrackTintList(trackColorStateList);

            hide.setThumbTintList(thumbColorStateList);
            hide.setTrackTintList(trackColorStateList);
            View organizeLabel = this.rootView.findViewById(R.id.fragment_info_label_others);
            // The condition comes down to owner or expired, so a non-owner sees the notification
            // and hide switches only for an expired card.
            if (this.isOwner || (!this.isOwner && this.isExpired)) {
                noti.setVisibility(View.VISIBLE);
                Cursor cursor_noti = getActivity().getContentResolver().query(
                        CardProvider.CARDS_URI,
                        new String[]{"noti", "mnoti"},
                        "card_id like ? ",
                        new String[]{cardId},
                        null);
                // A non-zero mnoti overrides the stored value: 2 means on and any other non-zero
                // value means off. When mnoti is 0, noti equal to 1 means on. No row or no cursor
                // counts as on.
                noti.setChecked(cursor_noti == null || !cursor_noti.moveToFirst() || (
                        (cursor_noti.getInt(1) == 0) ? (cursor_noti.getInt(0) == 1) : (cursor_noti.getInt(1) == 2)));
                if (cursor_noti != null) cursor_noti.close();
                noti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        updateNotiFlag(b);
                    }
                });
                organizeLabel.setVisibility(View.VISIBLE);
                hide.setVisibility(View.VISIBLE);
                Cursor cursor_hide = getActivity().getContentResolver().query(
                        CardProvider.CARDS_URI,
                        new String[]{"hide", "mhide"},
                        "card_id like ? ",
                        new String[]{cardId},
                        null);


                // Same rule for hiding, using mhide over hide; updateHideFlag writes the override
                // that this check reads back.
                hide.setChecked(cursor_hide == null || !cursor_hide.moveToFirst() || (
                        (cursor_hide.getInt(1) == 0) ? (cursor_hide.getInt(0) == 1) : (cursor_hide.getInt(1) == 2)));
                if (cursor_hide != null) cursor_hide.close();
                hide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        updateHideFlag(b);
                    }
                });

            } else {
                organizeLabel.setVisibility(View.GONE);
                noti.setVisibility(View.GONE);
                hide.setVisibility(View.GONE);
            }

            // The isDebugShop check hides the hide switch even when the owner rules above showed
            // it.
            if (AppUtils.isDebugShop(getContext())) {
                hide.setVisibility(View.GONE);

            }
            ImageView mapImageView = (ImageView) this.rootView.findViewById(R.id.fragment_info_map);
            // The map section appears only when the online row has non-empty tags or a non-empty
            // ooi_id, where the text "null" counts as empty.
            boolean isHaveOOI = false;
            Cursor infoCursor = getActivity().getContentResolver().query(
                    CardProvider.CARDS_ONLINE_URI,
                    new String[]{"tags", "ooi_id"},
                    String.format("%s like ?", "_id"),
                    new String[]{cardId},
                    null);
            while (infoCursor.moveToNext()) {
                String tags = infoCursor.getString(0);
                String ooiID = infoCursor.getString(1);

                if ((tags != null && (!tags.contentEquals("null") && tags.length() > 0)) ||
                        (ooiID != null && (!ooiID.contentEquals("null") && ooiID.length() > 0))) {
                    isHaveOOI = true;
                    break;
                }

            }
            infoCursor.close();
            // The OOI id from the online table is preferred; when it is null, "null" or empty, the
            // cards table by card_id is used instead.
            if (isHaveOOI) {
                infoCursor = getActivity().getContentResolver().query(
                        CardProvider.CARDS_ONLINE_URI,
                        new String[]{"ooi_id"},
                        String.format("%s like ?", "_id"),
                        new String[]{cardId},
                        null);
                String ooiID = null;
                while (infoCursor.moveToNext()) {
                    ooiID = infoCursor.getString(0);
                }
                infoCursor.close();
                if (ooiID == null || ooiID.contentEquals("null") || ooiID.length() < 1) {
                    infoCursor = getActivity().getContentResolver().query(
                            CardProvider.CARDS_URI,
                            new String[]{"ooi_id"},
                            String.format("%s like ?", "card_id"),
                            new String[]{cardId},
                            null);
                    ooiID = "";
                    while (infoCursor.moveToNext()) {
                        ooiID = infoCursor.getString(0);
                    }
                    infoCursor.close();
                }

                // Without an OOI id the location is searched by branch tags, and the branches
                // button is offered; the map is drawn later from the "SearchOOI" result in
                // onPostExecute.
                if (ooiID == null || ooiID.isEmpty()) {
                    String tags = getBranchTags();
                    SearchOoiTask searchOoiTask = new SearchOoiTask(getContext(), this);
                    Bundle args = new Bundle();
                    args.putString("tag", tags);
                    // The thread-pool executor lets this search run alongside other AsyncTasks
                    // instead of queuing behind them on the serial executor.
                    searchOoiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                    setBranchesVisible(true);
                } else {
                    // With an OOI id the map is drawn at once, and the lookup by id adds opening
                    // hours and phone through the "SearchOOIbyOOI" result.
                    showMapImage(ooiID);
                    AsyncTask<Bundle, Bundle, Bundle> searchAsync = new SearchOoiByOoiTask(getContext(), this);
                    Bundle bundle = new Bundle();

                    bundle.putString("ooi", ooiID);
                    searchAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
                    setBranchesVisible(false);

                }

                mapImageView.setVisibility(View.VISIBLE);

            } else {
                setBranchesVisible(false);
                mapImageView.setVisibility(View.GONE);
            }

            View refererBlock = rootView.findViewById(R.id.fragment_info_referer_block);
            Button refererButton = rootView.findViewById(R.id.fragment_info_referer_add);
            // The referrer block is only for owners whose cards-table row has has_referer equal to
            // 1.
            if (isOwner) {
                boolean hasReferer = false;
                Cursor referCursor = getActivity().getContentResolver().query(
                        CardProvider.CARDS_URI,
                        new String[]{"has_referer"},
                        "card_id like ? ",
                        new String[]{cardId},
                        null);
                if (referCursor != null && referCursor.moveToFirst()) {
                    int result = referCursor.getInt(0);
                    hasReferer = result == 1;
                }
                if (referCursor != null) referCursor.close();

                if (hasReferer) {
                    refererBlock.setVisibility(View.VISIBLE);
                    referCursor = getActivity().getContentResolver().query(
                            CardProvider.CARDS_ONLINE_URI,
                            new String[]{"referer_code"},
                            "_id like ? ",
                            new String[]{cardId},
                            null);
                    String referer = null;
                    if (referCursor != null && referCursor.moveToFirst()) {
                        referer = referCursor.getString(0);
                    }
                    if (referCursor != null) referCursor.close();

                    // A code already stored is shown on a disabled button; when the code is null,
                    // empty or "null", the button opens the entry dialog.
                    if (referer != null && !referer.isEmpty() && !referer.contentEquals("null")) {
                        refererButton.setText(referer);
                        refererButton.setEnabled(false);
                    } else {
                        refererButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showReferrerDialog(InformationFragment.this);
                            }
                        });
                    }
                } else {
                    refererBlock.setVisibility(View.GONE);
                }

            } else {
                refererBlock.setVisibility(View.GONE);
            }

            View plasticBlock = rootView.findViewById(R.id.fragment_info_plastic_block);
            Button plasticAddButton = rootView.findViewById(R.id.fragment_info_plastic_add);
            plasticNameView = (TextView) rootView.findViewById(R.id.fragment_info_name_plastic);
            // The add button is reset to visible on each redraw, because the branch with a plastic
            // code hides it.
            plasticAddButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.accent, null));
            plasticAddButton.setVisibility(View.VISIBLE);

            Cursor plasticCursor;
            if (isOwner) {
                boolean haveCard = false;
                plasticCursor = getActivity().getContentResolver().query(
                        CardProvider.CARDS_URI,
                        new String[]{"has_plastic"},
                        "card_id like ? ",
                        new String[]{cardId},
                        null);
                if (plasticCursor != null && plasticCursor.moveToFirst()) {
                    int result = plasticCursor.getInt(0);
                    haveCard = result == 1;
                }
                if (plasticCursor != null) plasticCursor.close();

                // The plastic block is only for owners whose cards-table row has has_plastic equal
                // to 1.
                if (haveCard) {
                    plasticBlock.setVisibility(View.VISIBLE);
                    String holderCode = getPlasticCode();
                    // Without a code the block shows "none" and an add button, and the icon slots
                    // of the name view are cleared.
                    if (holderCode == null || holderCode.isEmpty() || holderCode.contentEquals("null")) {
                        plasticNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        plasticAddButton.setText(getString(R.string.add_pastic));
                        plasticNameView.setText(R.string.none);
                    } else {
                        // The target size is 81 x 51 dp turned into pixels with the system display
                        // density; at density 3 that is 243 x 153 px.
                        int holderWidth = (int) (81 * (Resources.getSystem().getDisplayMetrics().density));
                        int holderHeight = (int) (51 * (Resources.getSystem().getDisplayMetrics().density));
                        plasticAddButton.setVisibility(View.GONE);

                        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions()
                                .transform(new CardImageTransformation(getContext()));
                        RequestBuilder<Bitmap> requestBuilder = Glide
                                .with(getContext())
                                .asBitmap();
                        Cursor plastic_cursor = getContext().getContentResolver().query(
                                CardProvider.CARDS_ONLINE_URI,
                                new String[]{"plastic_card_img"},
                                "_id like ? ",
                                new String[]{cardId},
                                null);
                        String imageUrl = null;

                        // When there is no online row the URL stays null, and Glide is still asked
                        // to load it.
                        if (plastic_cursor != null && plastic_cursor.moveToFirst()) {
                            imageUrl = ApiConfig.baseUrl + plastic_cursor.getString(0);
                            plastic_cursor.close();
                        }
                        requestBuilder
                                .load(imageUrl)
                                .apply(requestOptions)
                                .into(new CardImageTarget(InformationFragment.this, holderWidth, holderHeight));
                        plasticNameView.setText(holderCode);
                    }

                    // The add listener is attached in both the code and no-code cases, even though
                    // the button is hidden when a code exists.
                    plasticAddButton.setOnClickListener(new PlasticAddClickListener(this));
                } else {
                    plasticBlock.setVisibility(View.GONE);
                }


            } else {
                plasticBlock.setVisibility(View.GONE);
            }

            View levelBlock = rootView.findViewById(R.id.fragment_info_level_block);

            // The level block is only for owners whose online row has a non-empty level; the level
            // is read again and its text shown.
            if (isOwner) {
                boolean hasLevel = false;
                String result = null;
                Cursor levelCursor = getActivity().getContentResolver().query(
                        CardProvider.CARDS_ONLINE_URI,
                        new String[]{"level"},
                        "_id like ? ",
                        new String[]{cardId},
                        null);
                if (levelCursor != null && levelCursor.moveToFirst()) {
                    result = levelCursor.getString(0);
                    levelCursor.close();
                }
                hasLevel = (result != null) && !result.isEmpty();

                if (hasLevel) {
                    levelBlock.setVisibility(View.VISIBLE);
                    TextView levelTextView = rootView.findViewById(R.id.fragment_info_level);
                    levelCursor = getActivity().getContentResolver().query(
                            CardProvider.CARDS_ONLINE_URI,
                            new String[]{"level"},
                            "_id like ? ",
                            new String[]{cardId},
                            null);
                    result = null;
                    if (levelCursor != null && levelCursor.moveToFirst()) {
                        result = levelCursor.getString(0);
                        levelCursor.close();
                    }
                    levelTextView.setText(result);

                } else {
                    levelBlock.setVisibility(View.GONE);
                }

            } else {
                levelBlock.setVisibility(View.GONE);
            }
            // The branch name comes from the online table first, then from the cards table when
            // that value is null or empty; it is shown only to owners.
            String branch = null;
            Cursor branchCursor = getActivity().getContentResolver().query(
                    CardProvider.CARDS_ONLINE_URI,
                    new String[]{"branch"},
                    "_id like ? ",
                    new String[]{cardId},
                    null);
            if (branchCursor != null && branchCursor.moveToFirst()) {
                branch = branchCursor.getString(0);
                branchCursor.close();
            }
            if (branch == null || branch.isEmpty()) {
                branchCursor = getActivity().getContentResolver().query(
                        CardProvider.CARDS_URI,
                        new String[]{"branch"},
                        "card_id like ? ",
                        new String[]{cardId},
                        null);
                if (branchCursor != null && branchCursor.moveToFirst()) {
                    branch = branchCursor.getString(0);
                    branchCursor.close();
                }
            }
            View branchBlock = rootView.findViewById(R.id.fragment_info_branch_block);

            if (isOwner && branch != null && !branch.isEmpty()) {
                branchBlock.setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.fragment_info_branc_name)).setText(branch);

            } else {
                branchBlock.setVisibility(View.GONE);
            }
            // The main content becomes visible at the end whether or not a description was found,
            // undoing the state onCancelled and the task flow may leave.
            rootView.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, but it works on the given fragment: it sets pendingAction to 1 so the positive
     * button binds a referrer.
     */
    static void showReferrerDialog(InformationFragment fragment) {
        fragment.pendingAction = 1;

        // A view can have only one parent, so the shared view is taken out of the earlier dialog's
        // container before the new dialog adopts it.
        if (fragment.referrerDialogView.getParent() != null)
            ((ViewGroup) fragment.referrerDialogView.getParent()).removeView(fragment.referrerDialogView);
        // The input is cleared so that a code typed into an earlier dialog is not sent again.
        fragment.refererInput.setText("");

        AlertDialog.Builder b = new AlertDialog.Builder(fragment.getActivity()).setTitle("Add Referrer");
        b.setView(fragment.referrerDialogView);
        // The fragment itself is the positive-button listener; "no" has no listener and so sends
        // nothing.
        b.setPositiveButton(AppUtils.getStringById(fragment.getActivity(), R.string.yes), fragment)
                .setNegativeButton(AppUtils.getStringById(fragment.getActivity(), R.string.no), null)
                .show();
    }

    public String getDayName(int day, Locale local) {
        // February 5, 2018 is a Monday, so day 0 maps to Monday
        Calendar now = Calendar.getInstance();
        now.set(Calendar.YEAR, 2018);
        now.set(Calendar.MONTH, 1);
        // Calendar months are zero-based, so 1 is February; day 0 to 6 sets dates 5 to 11, Monday
        // to Sunday, the same order as the "start0" to "start6" keys.
        now.set(Calendar.DATE, day + 5);
        String name = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, local);
        Log.d("date name:", day + ";" + name);
        // The name is left-aligned and padded to five characters, so "Mon" becomes "Mon  " and the
        // tab-separated hours line up.
        return String.format("%1$-5s", name);
    }

    /**
     * Shows or hides the week list; GONE and VISIBLE are the only two states, so each tap on the
     * date line flips it.
     */
    static void toggleHideTime(InformationFragment fragment) {
        TextView hideTimeView = (TextView) fragment.rootView.findViewById(R.id.fragment_info_hidetime);
        if (hideTimeView.getVisibility() == View.GONE) {
            hideTimeView.setVisibility(View.VISIBLE);
        } else {
            hideTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the id and owner flag that refreshCardView reads; when arguments exist, onCreateView
     * replaces both with the argument values.
     */
    public void setCardArgs(String cardId, boolean isowner, boolean showBadge) {
        this.cardId = cardId;
        this.isOwner = isowner;
    }

    /**
     * Writes only the mhide override and never hide itself; refreshCardView combines the two to
     * check the hide switch.
     */
    public void updateHideFlag(boolean newValue) {

        Uri targetUri = CardProvider.CARDS_URI;
        Cursor noti_c = this.getActivity().getContentResolver().query(
                targetUri,
                new String[]{"hide"},
                "card_id like ? ",
                new String[]{cardId},
                null);

        if (noti_c != null && noti_c.moveToFirst()) {
            int oldValue = noti_c.getInt(0);
            int targetValue = newValue ? 2 : 1;
            ContentValues cv = new ContentValues();
            // 0 clears the manual override when it matches the stored value
            boolean hideMatchOld = (oldValue == 1) == (newValue);
            // Example: hide is 1 and the switch turns on, which matches, so mhide becomes 0. Hide
            // is 0 and the switch turns on, so mhide becomes 2; turning it off when hide is 1
            // writes mhide 1.
            cv.put("mhide", hideMatchOld ? 0 : targetValue);
            this.getActivity().getContentResolver().update(targetUri, cv, "card_id like ? ", new String[]{cardId});
        }
        if (noti_c != null) noti_c.close();
    }

    /**
     * Same scheme as updateHideFlag, using noti and mnoti; the number of updated rows is only
     * logged.
     */
    public void updateNotiFlag(boolean newValue) {

        Uri targetUri = CardProvider.CARDS_URI;
        Cursor notiCursor = getActivity().getContentResolver().query(
                targetUri,
                new String[]{"noti"},
                "card_id like ? ",
                new String[]{cardId},
                null);

        if (notiCursor != null && notiCursor.moveToFirst()) {
            int oldValue = notiCursor.getInt(0);
            int targetValue = newValue ? 2 : 1;
            ContentValues cv = new ContentValues();

            // 0 clears the manual override when it matches the stored value
            boolean notiMatchOld = (oldValue == 1) == (newValue);
            // Example: noti is 0 and the user turns notifications on, which gives mnoti 2;
            // refreshCardView then reads mnoti 2 as checked.
            cv.put("mnoti", notiMatchOld ? 0 : targetValue);
            int no = getActivity().getContentResolver().update(targetUri, cv, "card_id like ? ", new String[]{cardId});
            Log.d("mymylo", "no:" + no);
        }
        if (notiCursor != null) notiCursor.close();
    }

    /**
     * Before onCreateView there is no swipe layout, so both the flag and the spinner stay
     * unchanged.
     */
    public void setRefreshing(boolean refreshing) {
        if (swipeLayout != null) {
            isRefreshing = refreshing;
            swipeLayout.setRefreshing(refreshing);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only positive buttons reach here, and pendingAction tells apart the remove confirmation
        // (2) and the referrer entry (1).
        if (pendingAction == 2) {
            new DeleteCardTask(getContext(), cardId).execute(0);
        } else if (pendingAction == 1) {
            Bundle input = new Bundle();
            input.putString("card_id", cardId);
            input.putString("referer", refererInput.getText().toString());
            // The progress dialog is stored in the static field so the "bindreferer" branch of
            // onPostExecute, or onCancelled, can close it.
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.MSG_WAITING));
            new BindRefererTask(getActivity(), this).execute(input);
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) { // refresh when the fragment becomes visible
            // The context check stops a refresh before attachment, and the cardId check stops a
            // LoadCardTask from starting without an id.
            if (getContext() != null && cardId != null) {
                this.onRefresh();
            }
        }
    }

}
