/*
 * Shows a card's home menu as a grid and turns each menu tap into navigation: a list activity
 * given the card id, a tab switch in the host CardHomeActivity, or a link opened in a Custom Tab,
 * an in-app web view or an app chooser. Becoming visible, view creation and payment callbacks all
 * go through reloadCard and onRefresh, which share the refreshing flag so a second LoadCardTask is
 * not started until reloadCard clears it. setupFeed builds a fresh adapter each time and reuses
 * one spacing decoration, which onStop drops and onStart recreates. The chosen Custom Tabs browser
 * is cached in a static field shared by every instance.
 */
package app.feed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.HomeMenuAdapter;
import app.cards.AppUtils;
import app.task.BaseBundleTask;
import app.task.LoadCardTask;

import com.synera.cards.client.BookingActivity;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.WebviewActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.client.view.GridSpacingDecoration;
import com.synera.cards.yaowarat.R;

import java.util.ArrayList;
import java.util.List;

public class CardHomeFragment extends BaseFragment implements PaymentProcess.PaymentListener, BaseBundleTask.TaskCallback,
        SwipeRefreshLayout.OnRefreshListener,  HomeMenuAdapter.MenuClickListener {

    /**
     * Action a browser's service must answer to for that browser's package to count as supporting
     * Custom Tabs in openTab.
     */
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
    /**
     * These four package names are tried in this order when several browsers support Custom Tabs
     * and the default handler cannot be used.
     */
    private static final String STABLE = "com.android.chrome";
    private static final String BETA = "com.chrome.beta";
    private static final String DEV = "com.chrome.dev";
    private static final String LOCAL = "com.google.android.apps.chrome";

    /**
     * Chosen Custom Tabs package, shared by all instances; openTab searches again only while it is
     * null, so with no supporting browser the search repeats on every link tap.
     */
    private static String customTabsPackage;
    private View rootView;
    private String cardId;
    private OnlineCard card;
    private RecyclerView feedList;
    private HomeMenuAdapter adapter;
    private GridSpacingDecoration gridDecoration;
    /**
     * Set when onRefresh starts a LoadCardTask and cleared only by reloadCard; while it is true,
     * further refresh requests are ignored.
     */
    private boolean refreshing = false;
    /**
     * Rebuilds the grid for the current width: columns = (width in dp - 10) / 101, so a 360 dp
     * wide screen gives 350 / 101 = 3 columns. A new adapter for cardId is made on every call.
     */
    private void setupFeed() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        float dpWidth  = displayMetrics.widthPixels / displayMetrics.density;
        int cellMargin = 10;
        int cellWidth  = 100 + 1;
        int columns = (int)((dpWidth - cellMargin) / cellWidth);
        // The decoration is created once and then kept, so it holds the column count computed at
        // creation; an existing one is removed before being re-added so its spacing is not applied
        // twice.
        if(gridDecoration == null) {
            gridDecoration = new GridSpacingDecoration(getContext(), columns, 10, true);
        }else{
            feedList.removeItemDecoration(gridDecoration);
        }
        adapter = new HomeMenuAdapter(cardId, getContext(), this);
        feedList.setLayoutManager(new GridLayoutManager(getContext(),  columns));
        feedList.addItemDecoration(gridDecoration);
        feedList.setAdapter(adapter);
    }


    /**
     * Host activity when it is a CardHomeActivity, set in onAttach; null otherwise, in which case
     * openTab does nothing.
     */
    private CardHomeActivity cardHomeActivity;

    /**
     * Uri of the last open-url dialog; the Yes handler reads this field, so a newer dialog
     * replaces the link an older one would open.
     */
    Uri pendingUri = null;
    /**
     * Asks whether to hand a link the app cannot open itself to another app; Yes wraps an
     * ACTION_VIEW intent in a chooser so the user picks the target.
     */
    private void showOpenUrlDialog(final Activity onCtx , final Uri uri) {
        pendingUri = uri;
        AlertDialog.Builder builder = new AlertDialog.Builder(onCtx);
        builder.setTitle("Unknown url format")
                .setMessage(uri.toString()+"\n\nDo you want to open in others apps?")
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, pendingUri);
                        startActivity(Intent.createChooser(browserIntent, "View"));
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    // True if some activity handles the intent for specific hosts and paths, not only as a generic browser.
    private static boolean isSpecializedHandler(Context context, Intent intent) {
        try {
            // GET_RESOLVED_FILTER is needed so each ResolveInfo carries the matching filter
            // inspected below.
            List<ResolveInfo> handlers = context.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            if (handlers == null || handlers.size() == 0) {
                return false;
            }
            for (ResolveInfo resolveInfo : handlers) {
                IntentFilter filter = resolveInfo.filter;
                // A handler counts only if its filter names at least one host and at least one
                // path; filters without them are generic handlers.
                if (filter == null || filter.countDataAuthorities() == 0
                        || filter.countDataPaths() == 0
                        || resolveInfo.activityInfo == null) {
                    continue;
                }
                return true;
            }
        } catch (RuntimeException e) {
            Log.e("mymy", "Runtime exception while getting specialized handlers");
        }
        return false;
    }

    /**
     * Dispatches a tap by the item's label resource: known sections open their activity with the
     * card id and the item's label, or switch the host's tab. Only an item matching none of them
     * is treated as a link, and a null or empty uri does nothing.
     */
    public void openTab(HomeMenuAdapter.MenuItem2 item){
        int tabId = item.labelResId;
        String url = item.uri;
        String customName =  item.label;
        if(cardHomeActivity != null) {
            if (tabId == R.string.tab_point) {
                Intent i = new Intent(cardHomeActivity, PointList.class);
                i.putExtra("card_id", cardId);
                i.putExtra("custom_name",customName);
                cardHomeActivity.startActivity(i);
            } else if(tabId == R.string.tab_coupons) {
                Intent i = new Intent(cardHomeActivity, CouponList.class);
                i.putExtra("card_id", cardId);
                i.putExtra("custom_name",customName);
                cardHomeActivity.startActivity(i);
            } else if(tabId == R.string.tab_credit) {
                Intent i = new Intent(cardHomeActivity, CreditList.class);
                i.putExtra("card_id", cardId);
                i.putExtra("custom_name",customName);
                cardHomeActivity.startActivity(i);
            } else if(tabId == R.string.tab_feed){
                cardHomeActivity.pushTabAndGo(1);
            }else if(tabId == R.string.tab_order) {
                Intent i = new Intent(cardHomeActivity, ShopList.class);
                // ShopList receives the card id under card_arg, unlike the other lists, which use
                // card_id.
                i.putExtra("card_arg", cardId);
                i.putExtra("custom_name",customName);
                cardHomeActivity.startActivity(i);
            }else if(tabId == R.string.tab_helpdesk) {
                Intent i = new Intent(cardHomeActivity, HelpdeskList.class);
                i.putExtra("card_id", cardId);
                i.putExtra("custom_name",customName);
                cardHomeActivity.startActivity(i);
            }else if(tabId == R.string.tab_booking) {
                Intent i = new Intent(cardHomeActivity, BookingActivity.class);
                i.putExtra("card_id", cardId);
                i.putExtra("custom_name",customName);
                cardHomeActivity.startActivity(i);
            }else if(tabId == R.string.tab_notes) {
                cardHomeActivity.pushTabAndGo(2);
            }else if(tabId == R.string.tab_info) {
                cardHomeActivity.pushTabAndGo(9);
            }else if(url != null && !url.isEmpty()){
                // The Custom Tab shows the page title, a share action and the light color scheme.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                        .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
                        .setShowTitle(true);
                CustomTabsIntent intent = builder.build();
                Uri uri = Uri.parse(url);
                String packageName = customTabsPackage;
                if (packageName == null) {
                    // Pick a browser package that supports Custom Tabs, preferring the default handler, then Chrome.
                    PackageManager packageManager = cardHomeActivity.getPackageManager();
                    // A plain web URL finds every installed browser; its default resolver is
                    // preferred when several browsers qualify.
                    Intent findIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
                    ResolveInfo defaultViewHandlerInfo = packageManager.resolveActivity(findIntent, 0);
                    String defaultViewHandlerPackageName = null;
                    if (defaultViewHandlerInfo != null) {
                        defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
                    }
                    List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(findIntent, 0);
                    List<String> packagesSupportingCustomTabs = new ArrayList<>();
                    for (ResolveInfo info : resolvedActivityList) {
                        Intent serviceIntent = new Intent();
                        serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
                        serviceIntent.setPackage(info.activityInfo.packageName);
                        if (packageManager.resolveService(serviceIntent, 0) != null) {
                            packagesSupportingCustomTabs.add(info.activityInfo.packageName);
                        }
                    }
                    // With exactly one supporting package it is used directly; with several, the
                    // default browser wins if it supports Custom Tabs and the probe has no
                    // specialized handler, else the first Chrome package found in the order above;
                    // if none match, the cache stays null.
                    if (packagesSupportingCustomTabs.isEmpty()) {
                        customTabsPackage = null;
                    } else if (packagesSupportingCustomTabs.size() == 1) {
                        customTabsPackage = packagesSupportingCustomTabs.get(0);
                    } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                            && !isSpecializedHandler(cardHomeActivity, findIntent)
                            && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
                        customTabsPackage = defaultViewHandlerPackageName;
                    } else if (packagesSupportingCustomTabs.contains(STABLE)) {
                        customTabsPackage = STABLE;
                    } else if (packagesSupportingCustomTabs.contains(BETA)) {
                        customTabsPackage = BETA;
                    } else if (packagesSupportingCustomTabs.contains(DEV)) {
                        customTabsPackage = DEV;
                    } else if (packagesSupportingCustomTabs.contains(LOCAL)) {
                        customTabsPackage = LOCAL;
                    }
                    packageName = customTabsPackage;
                }

                // No Custom Tabs browser: http and https links open in the app's own
                // WebviewActivity, other schemes go to the chooser dialog.
                if (packageName == null) {
                    if (!uri.toString().startsWith("http://")&&!uri.toString().startsWith("https://")) {
                        showOpenUrlDialog(cardHomeActivity, uri);
                    } else {
                        Intent webIntent = new Intent(cardHomeActivity, WebviewActivity.class);
                        webIntent.putExtra("extra.url", uri.toString());
                        cardHomeActivity.startActivity(webIntent);
                    }
                } else {
                    try {
                        // Pinning the package makes the link open in the chosen browser; if that
                        // activity cannot be found the user is offered other apps instead.
                        intent.intent.setPackage(packageName);
                        intent.launchUrl(cardHomeActivity, uri);
                    } catch (ActivityNotFoundException e) {
                        showOpenUrlDialog(cardHomeActivity, uri);
                    }
                }
            }
        }
    }
    /**
     * Broadcasts that card data changed, clears refreshing so the next onRefresh can run, and once
     * the view exists tags the card object with cardId and rebuilds the grid.
     */
    public void reloadCard(){
        if(getContext() != null)
            AppUtils.broadcastAction(getContext(), "com.synera.cards.client.DATA_UPDATED");
        if(refreshing)
            refreshing = false;
        if(card == null)
            card = new OnlineCard();
        if(rootView != null){
            card.id = this.cardId;
            setupFeed();
        }
    }
    public CardHomeFragment() {

    }
    @Override
    public void onPaymentSucceeded(String message) {

    }


    @Override
    public void onPaymentFailed(String message) {
        // A failed payment, like a started purchase below, rebuilds the menu through reloadCard.
        reloadCard();
    }
    @Override
    public void onPurchaseStarted(String message) {
        reloadCard();
    }
     @Override
    public void onSubscribeClick() {

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        context.getContentResolver();
        try{
            // Any other host leaves cardHomeActivity null instead of failing the attach.
            cardHomeActivity = (CardHomeActivity) context;
        } catch (ClassCastException e) {
            cardHomeActivity = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final long startTime = System.currentTimeMillis();
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        feedList = rootView.findViewById(R.id.feedlist);
        // Without arguments or a card id nothing is loaded; otherwise reloadCard runs first and
        // clears refreshing, so the onRefresh after it always starts a task.
        if(getArguments() != null) {
            cardId = getArguments().getString("arg_cardid");
            getArguments().getBoolean("arg_isowner", true);
            if (cardId != null) {
                reloadCard();
                onRefresh();
            }
        }
        // Logs how many milliseconds view creation took.
        Log.d("mm ctime", (System.currentTimeMillis()-startTime)+";");
        return rootView;
    }
    @Override
    public void onPostExecute(Object result) {
        Bundle resultBundle = (Bundle) result;
        setupFeed();
    }

    @Override
    public void onPreExecute() {

    }
    @Override
    public void onProgressUpdate(Bundle progress) {

    }
    @Override
    public void onRefresh() {
        // Guards against overlapping loads; the task runs with 0 as its only parameter.
        if(!refreshing){
            refreshing = true;
            new LoadCardTask(getContext(), cardId, true, "fragmentrefresh").execute(0);
        }

    }
    @Override
    public void onCancelled() {

    }
    @Override
    public void onAllFinished() {

    }
    @Override
    public void onAttatchAgain() {

    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs only after a first setupFeed: onStop drops the decoration, so coming back to the
        // foreground rebuilds the grid with a new one.
        if(adapter != null && feedList != null) {
            if(gridDecoration == null)
                setupFeed();
        }
    }
    @Override
    public void onStop() {
        // Removing and nulling the decoration makes the next onStart rebuild it, recomputing the
        // column count for the current width.
        if(adapter != null && feedList != null) {
            feedList.removeItemDecoration(gridDecoration);
            gridDecoration = null;
        }
        super.onStop();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if(menuVisible) {
            if (getContext() != null && cardId != null) {
                reloadCard();
                onRefresh();
            }
        }
    }
}
