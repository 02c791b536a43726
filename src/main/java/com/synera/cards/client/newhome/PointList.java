/*
 * Shows a card's points screen, choosing between a WebFragment for the URL of the card's "point"
 * menu entry and a native PointFragment, based on that URL and the "arg_use_qr" extra.
 * setupFragments reads the card's menu_config through CardProvider and adds the chosen fragments
 * only when no "mytags" fragment exists. While the screen is resumed, a broadcast receiver handles
 * the logout, point-update and confirmation actions. refreshData reloads whichever fragment type
 * getFragment finds, and dismisProgress reloads the web page as the progress dialog closes.
 * onResume registers the receiver and onDestroy unregisters it, and both share the receiver field.
 */
package com.synera.cards.client.newhome;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.CardPagerAdapter;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.WelcomeActivity;
import com.synera.cards.client.providers.CardProvider;

import app.feed.PointFragment;
import app.feed.WebFragment;

import app.cards.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointList extends CardHomeActivity {
    /**
     * Set only when setupFragments creates a WebFragment; dismisProgress reloads the page through
     * this field.
     */
    private WebFragment pointWebFragment = null;
    /**
     * Created by createProgress and closed by dismisProgress.
     */
    ProgressDialog progressDialog;
    /**
     * The receiver currently registered, or null; onResume replaces it and onDestroy releases it.
     */
    BroadcastReceiver receiver;



    @Override
    protected void setupFragments() {
        Log.d("mymy", "cardhomenew");
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag("mytags");

        // look up the URL of the "point" entry in the card's menu config
        String url = null;
        // Queries a single row for cardId; the sort string also carries "limit 1", so at most one
        // row comes back, and a % or _ inside cardId acts as a LIKE wildcard.
        Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI, new String[]{"menu_config"},
                "card_id LIKE ?",
                new String[]{cardId}, "card_id asc limit 1");
        // A null cursor or no matching row leaves url null, which leads to a PointFragment below.
        if (cursor != null && cursor.moveToNext()) {
            String config = cursor.getString(0);
            if (config != null && !config.isEmpty()) {
                try {
                    // menu_config is a JSON array of objects with "name", "icon" and "uri". The
                    // first entry whose icon is "point" supplies the URL: for
                    // [{"icon":"coupon",...},{"icon":"point","uri":"u"}] the loop stops at index 1
                    // with url set to u.
                    JSONArray array = new JSONArray(config);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // getString throws JSONException when a key is missing; the loop then ends
                        // in the catch below, and url is still null because the break follows
                        // directly after url is set.
                        String title = obj.getString("name");
                        String icon = obj.getString("icon");
                        String uri = obj.getString("uri");
                        // The literal string "null" counts as no URL, so a point entry holding it
                        // leads to a PointFragment.
                        if (uri.contentEquals("null")) uri = null;
                        if(icon.contentEquals("point")){
                            url = uri;
                            break;
                        }

                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
        // Closed whether or not a row or valid JSON was found.
        if (cursor != null) {
            cursor.close();
        }

        // The URL is passed to any WebFragment under "ARG_URL"; the bundle is built even when only
        // a PointFragment is used.
        Bundle b = new Bundle();
        b.putString("ARG_URL", url);
        Intent intent = getIntent();
        // All fragment creation is skipped when a "mytags" fragment already exists, such as one
        // restored by the fragment manager.
        if (fragment == null) {
            String useQr = intent.getStringExtra("arg_use_qr");
            if(intent.getStringExtra("custom_name") != null && !intent.getStringExtra("custom_name").isEmpty()){
                getSupportActionBar().setTitle(intent.getStringExtra("custom_name"));
            }
            FragmentTransaction pointTrans = null;
            FragmentTransaction webTrans = null;
            // There are four cases. QR with a URL adds a PointFragment to container_hide and a
            // WebFragment to container, and both use the tag "mytags". QR without a URL adds only
            // a PointFragment to container, and so does no QR without a URL. No QR with a URL adds
            // only a WebFragment to container.
            if (useQr != null && !useQr.isEmpty()) {
                PointFragment pointFragment = getFragment(0,PointFragment.class);
                if (url != null && !url.isEmpty()) {
                    fragment = PointFragment.newInstance(cardId, useQr);
                    pointTrans = manager.beginTransaction()
                            .add(com.synera.cards.yaowarat.R.id.container_hide, fragment, "mytags");
                    pointWebFragment = new WebFragment();
                    pointWebFragment.setArguments(b);
                    fragment = pointWebFragment;
                    webTrans  = manager.beginTransaction()
                            .add(com.synera.cards.yaowarat.R.id.container, fragment, "mytags");
                }else {
                    fragment = PointFragment.newInstance(cardId, useQr);
                    webTrans  = manager.beginTransaction()
                            .add(com.synera.cards.yaowarat.R.id.container, fragment, "mytags");
                }
            } else {
               if (url != null && !url.isEmpty()) {
                    pointWebFragment = new WebFragment();
                    pointWebFragment.setArguments(b);
                    fragment = pointWebFragment;
                    webTrans = manager.beginTransaction()
                            .add(com.synera.cards.yaowarat.R.id.container, fragment, "mytags");
                } else {
                    // useQr is null or empty on this branch and is passed on unchanged.
                    fragment = PointFragment.newInstance(cardId, useQr);
                    webTrans = manager.beginTransaction()
                            .add(com.synera.cards.yaowarat.R.id.container, fragment, "mytags");
                }
            }
            // Committing on a destroyed fragment manager throws, so both transactions are dropped
            // in that case; pointTrans is committed first, so the hidden PointFragment is added
            // before the WebFragment.
            if (!manager.isDestroyed()) {
                if(pointTrans != null){
                    pointTrans.commit();
                }

                if(webTrans != null){
                    webTrans.commit();
                }
            }
            cardPagerAdapter = new CardPagerAdapter(getSupportFragmentManager());
        }
    }

    @Override
    protected <T extends Fragment> T getFragment(int tabPosition, Class<T> type) {
        T result = null;
        try {
            // A tagged fragment of the wrong type raises ClassCastException, which is caught, so
            // refreshData can probe for each type and get null for the one that is absent.
            result = type.cast(getSupportFragmentManager().findFragmentByTag("mytags"));
        } catch (ClassCastException e) {
        }
        return result;
    }

    @Override
    public void createProgress() {
        // Any exception while building or showing the dialog is swallowed, and the screen then
        // continues without a dialog.
        try{
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(com.synera.cards.yaowarat.R.string.MSG_WAITING));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot close it; it stays until dismisProgress closes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }catch (Exception e){

        }
    }


    @Override
    public void dismisProgress() {
        // The web page is reloaded before the dialog closes; on a screen with only a PointFragment
        // nothing is reloaded.
        if (pointWebFragment != null) {
            pointWebFragment.reload();

        }
        // An IllegalArgumentException from dismiss is logged, and any other exception is ignored.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ce) {
                ce.printStackTrace();
            }catch (Exception e){

            }

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getMenuId(int tabPosition) {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        isHomeScreen = false;
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(com.synera.cards.yaowarat.R.layout.activity_ccouponlist);
    }

    @Override
    public void onDestroy() {
        CardHomeActivity.setCurrentHome(null);
        // Only a registered receiver is unregistered, so a destroy without an earlier onResume
        // skips the call.
        if(receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this.getApplication());
        supportInvalidateOptionsMenu();


        // The account_authority string is added as a category; a broadcast matches only if each
        // category it carries is in this filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("updatepoint");
        intentFilter.addAction("dismiss_point");
        intentFilter.addAction("confirm_point");
        intentFilter.addAction(logoutAction);
        intentFilter.addCategory(getString(com.synera.cards.yaowarat.R.string.account_authority));

        // drop the receiver from an earlier resume before registering a new one
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        // A new receiver is made on each resume and is bound to this activity instance.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.contentEquals(logoutAction)) {
                    // On logout, the welcome screen is started before AppUtils.logout runs and
                    // this screen finishes.
                    startActivity(new Intent(com.synera.cards.client.newhome.PointList.this, WelcomeActivity.class));
                    AppUtils.logout();
                    finish();
                }else if (action.contentEquals("updatepoint")) {
                    // A point update reloads both the point history and the web page through
                    // refreshData.
                    refreshData();

                }else if (action.contentEquals("confirm_point")) {
                    // Calling overridePendingTransition right after finish sets the left-to-right
                    // exit animation for closing this screen.
                    finish();
                    overridePendingTransition(com.synera.cards.yaowarat.R.anim.left_to_right_re,
                            com.synera.cards.yaowarat.R.anim.left_to_right);
                }else if (action.contentEquals("dismiss_point")) {

                }

            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void refreshData() {
        // Both lookups use the "mytags" tag with different types; getFragment returns null for the
        // type that does not match, so only fragments of the matching type are reloaded.
        PointFragment fg = getFragment(0,PointFragment.class);
        if (fg != null) {
            fg.reloadHistory();
        }
        WebFragment wfs = getFragment(0,WebFragment.class);
        if (wfs != null) {
            wfs.reload();
        }
    }

}
