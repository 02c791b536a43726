/*
 * Shows a store map for one card in a WebView. The page URL is built from the card id plus, in
 * order of preference, an explicit ooi argument, an ooi_id looked up in the card content provider,
 * or the card's tags. A LocationFinder started on attach calls onLocation, which reloads the page
 * with lat, lon and locale and then stops updates; requestCenter restarts locating and sets
 * pending, so the next finished page load calls the page's moveTo with the stored coordinates. The
 * page talks back through a JavaScript interface named "android": the share menu item asks the
 * page for getStore(), and onData turns the result into a share chooser that also lists map apps.
 * The search item opens BranchesActivity with the card's tags and is hidden when the card has
 * none.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.synera.cards.client.BranchesActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.LocationFinder;
import app.config.ApiConfig;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends BaseFragment implements LocationFinder.LocationCallback {
    private ContentResolver cr;
    /**
     * Kept across view recreation: onCreateView reuses it and detaches it from any old parent, so
     * the WebView and its loaded page survive.
     */
    View rootView;
    /**
     * Filled in onCreateView from the content provider; onLocation reads them again to rebuild the
     * URL with coordinates.
     */
    String tags, ooiId;
    private WebView webView;
    private String cardId;
    /**
     * Taken from the CARDOOI argument; when non-null it wins over ooiId and tags in both URL
     * builders.
     */
    String ooi = null;
    private Context context;
    private ProgressBar progressBar;
    private LocationFinder locationFinder;
    /**
     * Set by requestCenter and cleared by onPageFinished after it has moved the map once.
     */
    private boolean pending;
    /**
     * Last fix accepted by onLocation; both stay 0.0 until then, so a moveTo before any fix
     * centres on 0,0.
     */
    private double latitude, longitude;

    public MapFragment() {
    }

    /**
     * onCreateView reads the arguments back under the same keys, CARDID and CARDOOI, so they must
     * stay in step.
     */
    public static MapFragment newInstance(String cardId, String ooi) {
        MapFragment instance = new MapFragment();
        Bundle args = new Bundle();
        args.putString("CARDID", cardId);
        args.putString("CARDOOI", ooi);
        instance.setArguments(args);
        return instance;
    }

    /**
     * pending is set even without a LocationFinder, in which case the next page finish moves to
     * the last stored coordinates.
     */
    public void requestCenter() {
        if (locationFinder != null)
            locationFinder.startLocating();
        pending = true;
    }

    @Override
    public void onLocation(double latitude, double longitude) {
        // Same choice as onCreateView: ooi, then an ooiId longer than 4 characters, then tags
        // longer than 2, with the text "null" counted as absent; coordinates and locale are then
        // appended, e.g. "...&ooi=X&lat=13.7&lon=100.5&locale=th".
        String url = "";
        if (webView != null) {
            if (ooi != null)
                url = ApiConfig.baseUrl + "sites/all/modules/cardsite/card_v2/store_map.php?card_id=" + cardId + "&ooi=" + ooi;
            else if (ooiId != null && ooiId.length() > 4 && !ooiId.contentEquals("null"))
                url = ApiConfig.baseUrl + "sites/all/modules/cardsite/card_v2/store_map.php?card_id=" + cardId + "&ooi=" + ooiId;
            else if (tags != null && tags.length() > 2 && !tags.contentEquals("null"))
                url = ApiConfig.baseUrl + "sites/all/modules/cardsite/card_v2/store_map.php?card_id=" + cardId + "&tag=" + tags;

            url = url + "&lat=" + latitude + "&lon=" + longitude + "&locale=" + AppUtils.getLanguageCode(getContext());
            webView.loadUrl(url);
            // Coordinates are kept for a later moveTo, and updates stop after this first accepted
            // fix; a fix that arrives before the WebView exists does nothing and updates keep
            // running.
            this.latitude = latitude;
            this.longitude = longitude;
            if (locationFinder != null)
                locationFinder.stopUpdates();
        }
    }

    @Override
    public void onAttach(Activity context) {
        // The old finder is stopped before being replaced, so two finders never report at once;
        // locating starts here, before any view exists.
        this.context = context;
        if (locationFinder != null)
            locationFinder.stopUpdates();
        locationFinder = new LocationFinder(context, this);
        locationFinder.startLocating();
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here because loadTags, which onPrepareOptionsMenu also calls, queries through it.
        cr = getActivity().getContentResolver();

        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_mmap, container, false);
        }
        String url = "";
        cardId = this.getArguments().getString("CARDID");
        ooi = this.getArguments().getString("CARDOOI");

        // Setup runs only while the WebView field is null; a fragment that keeps its view skips
        // it, so the page is not loaded again.
        if (webView == null) {
            webView = rootView.findViewById(R.id.maplayout);
            progressBar = (ProgressBar) rootView
                    .findViewById(R.id.ProgressBarWeb);
            // Remote WebView debugging is turned on only in debuggable builds.
            if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                WebView.setWebContentsDebuggingEnabled(true);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(false);
            webSettings.setSupportZoom(false);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setDomStorageEnabled(true);
            // Exposes this fragment's @JavascriptInterface methods, such as onData, to the page as
            // the object "android".
            webView.addJavascriptInterface(this, "android");

            String ooiid;
            tags = loadTags();
            // ooi_id is looked up first in the online cards table by _id; each loop keeps the
            // value from the last row.
            Cursor cursor = cr.query(CardProvider.CARDS_ONLINE_URI, new String[]{"ooi_id"}, String.format("%s like ?", "_id"), new String[]{cardId}, null);
            ooiid = null;
            while (cursor.moveToNext()) {
                ooiid = cursor.getString(0);
            }
            cursor.close();

            // A null, "null" or empty result falls back to the local cards table, matched by
            // card_id instead of _id.
            if (ooiid == null || ooiid.contentEquals("null") || ooiid.length() < 1) {
                cursor = cr.query(CardProvider.CARDS_URI, new String[]{"ooi_id"}, String.format("%s like ?", "card_id"), new String[]{cardId}, null);
                // Reset to "" so a card with no local row ends up with an empty ooi_id rather than
                // the online null.
                ooiid = "";
                while (cursor.moveToNext()) {
                    ooiid = cursor.getString(0);
                }
                cursor.close();
            }
            ooiId = ooiid;

            String locale = AppUtils.getLanguageCode(getContext());
            // The first load has no coordinates yet; onLocation reloads later with lat and lon
            // added.
            if (ooi != null)
                url = ApiConfig.baseUrl + "sites/all/modules/cardsite/card_v2/store_map.php?card_id=" + cardId + "&ooi=" + ooi + "&locale=" + locale;
            else if (ooiid != null && ooiid.length() > 4 && !ooiid.contentEquals("null"))
                url = ApiConfig.baseUrl + "sites/all/modules/cardsite/card_v2/store_map.php?card_id=" + cardId + "&ooi=" + ooiid + "&locale=" + locale;
            else if (tags != null && tags.length() > 2 && !tags.contentEquals("null"))
                url = ApiConfig.baseUrl + "sites/all/modules/cardsite/card_v2/store_map.php?card_id=" + cardId + "&tag=" + tags + "&locale=" + locale;

            Log.d("show map", url);

            String dbpath = getActivity().getFilesDir().getPath();
            // Geolocation data for the page is stored under the app's files directory.
            webSettings.setGeolocationDatabasePath(dbpath);

            webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.3; de-ch; HTC Sensation Build/IML74K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
            webView.loadUrl(url);

            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Drives the bar from 0 to 100 as the page loads.
                    progressBar.setProgress(progress);
                    super.onProgressChanged(view, progress);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                // Hides the bar and, when requestCenter is pending, calls the page's moveTo once,
                // e.g. "javascript:moveTo({lon:100.5,lat:13.7})".
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                    if (pending) {
                        webView.loadUrl("javascript:moveTo({lon:" + longitude + ",lat:" + latitude + "})");
                        pending = false;
                    }
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progressBar.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                // Every navigation the page starts is sent to another app through ACTION_VIEW and
                // kept out of the WebView by returning true; if no app can take it the error is
                // only printed.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            webView.setOnTouchListener(new View.OnTouchListener() {
                // Raw X of the touch-down, used to measure horizontal movement.
                float startX;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        // Down claims the gesture from the parent, a horizontal move past the
                        // touch slop claims it again, and up releases it; returning false still
                        // lets the WebView handle the event itself.
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN: {
                                webView.getParent().requestDisallowInterceptTouchEvent(true);
                                startX = event.getRawX();
                                break;
                            }
                            case MotionEvent.ACTION_MOVE: {
                                float x = Math.abs(startX - event.getRawX());
                                if (x > ViewConfiguration.get(context).getScaledTouchSlop())
                                    webView.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                                webView.getParent().requestDisallowInterceptTouchEvent(false);
                                startX = 0.0f;
                                break;
                        }
                    } catch (Exception e) {
                        /* Ignore this */
                    }

                    return false;
                }
            });
        }
        return rootView;
    }

    /**
     * Called by the page through the "android" interface, off the main thread. It expects lat,
     * lon, name and id, with showlevel and name_en optional; a missing key throws JSONException,
     * which is printed, and no chooser opens.
     */
    @JavascriptInterface
    public void onData(String json) {
        // Called from the page's JavaScript
        if (json != null && !json.isEmpty()) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(json);
                String shareBody;
                // Example with showlevel: lat 13.7, lon 100.5, name "A B", showlevel 16, id 9
                // gives "geo:13.7,100.5?q=A%20B&z=16&ooiid=9".
                if (obj.has("showlevel"))
                    shareBody = String.format("geo:%s,%s?q=%s&z=%s&ooiid=%s", obj.getString("lat"), obj.getString("lon"), Uri.encode(obj.getString("name")), obj.getString("showlevel"), obj.getString("id"));
                else
                    shareBody = String.format("geo:%s,%s?q=%s&ooiid=%s", obj.getString("lat"), obj.getString("lon"), Uri.encode(obj.getString("name")), obj.getString("id"));

                // The plain-text share is a web link built only from the store id.
                String sURL = String.format("https://map.example/p/%s", obj.getString("id"));

                // ENGLISH
                if (obj.has("name_en") && !AppUtils.getLanguageCode(getContext()).equalsIgnoreCase("th"))
                    shareBody = String.format("geo:%s,%s?q=%s", obj.getString("lat"), obj.getString("lon"), Uri.encode(obj.getString("name_en")));

                Uri geoLocation = Uri.parse(shareBody);
                Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);

                PackageManager pm = getActivity().getPackageManager();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sURL);

                // Each app that can view the geo URI gets its own explicit, labelled intent, so
                // map apps appear in the chooser beside the text-share targets.
                List<ResolveInfo> launchables = pm.queryIntentActivities(intent, 0);

                Intent[] extraIntents = new Intent[launchables.size()];
                for (int i = 0; i < launchables.size(); i++) {
                    // Extract the label, append it, and repackage it in a LabeledIntent
                    ResolveInfo ri = launchables.get(i);
                    String packageName = ri.activityInfo.packageName;
                    Intent intentx = new Intent(Intent.ACTION_VIEW, geoLocation);
                    intentx.setComponent(new ComponentName(packageName,
                            ri.activityInfo.name));
                    // for displaing names and icons
                    CharSequence label = ri.loadLabel(pm);
                    extraIntents[i] = new LabeledIntent(intentx,
                            packageName, label, ri.icon);
                }
                // The chooser is built on the text-share intent, and the map intents are added
                // through EXTRA_INITIAL_INTENTS.
                Intent chooser = Intent.createChooser(sendIntent, "Share");

                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                startActivity(chooser);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                // Asks the page for getStore() and passes its result back through the "android"
                // interface into onData.
                webView.loadUrl("javascript:android.onData(getStore())");
                break;

            case R.id.action_search:
                // Hands BranchesActivity freshly loaded tags and the card id.
                Intent searchBranchIntent = new Intent(getContext(), BranchesActivity.class);
                Bundle extras = new Bundle();
                extras.putString("tags", loadTags());
                extras.putString("cardid", cardId);
                searchBranchIntent.putExtras(extras);
                startActivity(searchBranchIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Nothing in this class restarts locating on resume; only requestCenter or a new attach
        // starts it again.
        if (locationFinder != null)
            locationFinder.stopUpdates();

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Tags are reloaded each time the menu is prepared; search is hidden when they are null,
        // "null" or shorter than 2 characters.
        tags = loadTags();
        if (tags == null || tags.length() < 2 || tags.contentEquals("null"))
            searchItem.setVisible(false);
    }

    /**
     * Same two-step lookup as ooi_id: the online table by _id, then the local table by card_id
     * when the first result is null, "null" or empty. It returns the last matching row's value, ""
     * when neither table has a row, and null if the local row holds null.
     */
    private String loadTags() {
        String tags = "";
        Cursor cursor = cr.query(CardProvider.CARDS_ONLINE_URI, new String[]{"tags"}, String.format("%s like ?", "_id"), new String[]{cardId}, null);
        while (cursor.moveToNext())
            tags = cursor.getString(0);
        cursor.close();

        if (tags == null || tags.contentEquals("null") || tags.length() < 1) {
            cursor = cr.query(CardProvider.CARDS_URI, new String[]{"tags"}, String.format("%s like ?", "card_id"), new String[]{cardId}, null);
            tags = "";
            while (cursor.moveToNext())
                tags = cursor.getString(0);
            cursor.close();
        }
        return tags;
    }
}
