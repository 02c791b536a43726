/*
 * Hosts the main card list screen. It has a drawer with the account header, a toolbar with a
 * hidden search item and a category spinner, and three action bars that open the store, the news
 * screen or the QR scanner. Scanned codes come back through onActivityResult, where they are
 * checked and either routed to another screen or handed to a background task run through the
 * retained TaskFragment. Each task's result bundle arrives in onPostExecute, which dispatches on
 * its "task" key and then dismisses the shared progress dialog. Card changes flow through
 * syncCards, which requests an expedited sync and broadcasts cardUpdateAction; the receiver
 * registered in onResume turns that broadcast into a list refresh. Location, consent and profile
 * state live in default SharedPreferences and are pushed to the CardlistFragment found by its
 * layout id.
 */
package com.synera.cards.client;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.navigation.NavigationView;
import com.synera.cards.client.fragments.CardlistFragment;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CardSyncAdapterService;
import com.synera.cards.yaowarat.R;

import app.adapter.NavigationAdapter;
import app.config.ApiConfig;
import app.feed.TaskFragment;
import app.listeners.ObserverRouter;
import app.listeners.PagedObserver;
import app.listeners.ProgressObserver;
import app.listeners.ResultObserver;
import qrcode.QrCodeGenerator;
import app.task.AddPointTicketTask;
import app.task.BaseBundleTask;
import app.task.GetPromptPayTask;
import app.task.LoadCardTask;
import app.task.PrivateCardSubscribeTask;
import app.task.TicketCardSubscribeTask;
import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageLoader;
import app.cards.LocationFinder;

import java.util.HashMap;

/**
 * Acts as its own callback for card loading, list taps, bundle tasks, location fixes and drawer
 * items, so results from each source land in the methods below rather than in separate listener
 * objects.
 */
public class MycardsActivity extends BaseAppActivity
        implements LoadCardTask.CardListener, CardlistFragment.OnCardSelectedListener, BaseBundleTask.TaskCallback, LocationFinder.LocationCallback , NavigationView.OnNavigationItemSelectedListener {
    /**
     * Action bars wired in onCreate: newBar opens the store, qrBar the scanner and updateBar the
     * news screen.
     */
    View newBar;
    View qrBar;
    View updateBar;
    /**
     * Assigned in onCreateOptionsMenu; the toolbar_search click handler and onSearchRequested
     * expand it, so both rely on the menu having been created first.
     */
    public MenuItem searchMenuItem;
    /**
     * Re-fetched from the filter item's action view in both onCreateOptionsMenu and
     * onPrepareOptionsMenu; it is null before the menu exists, which onPostExecute checks.
     */
    Spinner filterSpinner;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Set to this in onCreate; the static helpers reach the activity's context through it.
     */
    private AppCompatActivity hostActivity;
    private SearchView searchView;

    /**
     * Index of the selected filter category, saved under currentCategoryPosition and pushed back
     * into filterAdapter when state is restored.
     */
    public int categoryPosition = 0;

    private NavigationAdapter filterAdapter;
    public FragmentManager fragmentManager;
    /**
     * Broadcast action names read from string resources in onCreate; onResume registers the
     * receiver for all of them, so they must be set before the first onResume.
     */
    public String feedUpdateAction;
    public String categoryUpdateAction;
    public String cardUpdateAction;
    public String cardDetailUpdateAction;

    public String logoutAction;
    public String progressDismissAction;
    public Context context;
    /**
     * Last card tapped in onCardSelected, kept across recreation under the key cardid.
     */
    private String cardId = null;
    /**
     * Name of the first account of the app's account type, or empty when there is none; it is
     * passed to NavigationAdapter when that adapter is first built.
     */
    public String accountName = "";

    private LocationFinder locationHelper;
    TextView accountNameView;

    /**
     * Registered in onResume and unregistered in onDestroy or before the next registration, so at
     * most one instance is registered; it stays registered while the activity is paused or
     * stopped.
     */
    BroadcastReceiver receiver;

    /**
     * True while the search action view is expanded; while set, location fixes are ignored and
     * card update broadcasts do not reload the list adapter.
     */
    public boolean searching = false;
    /**
     * Read by the card list's pull-to-refresh, which then only stops its spinner.
     */
    public boolean refreshRequested = false;
    /**
     * Last non-empty search text; saved as currentSearchItem and, when non-null after recreation,
     * used to reopen the search view.
     */
    private String searchQuery = null;
    public String subtitle;


    /**
     * Found again by the tag task, so background tasks outlive recreation; every executeTask call
     * below checks it for null.
     */
    private TaskFragment taskFragment;
    private Uri cameraImageUri;

    public Resources resources;
    /**
     * Static, so it outlives one activity instance; onAttatchAgain reads a non-null value as the
     * sign that a dialog was showing.
     */
    public static ProgressDialog progressDialog;

    private ConsentViewmodel consentViewModel;



    /**
     * Opens a scanned link in WebActivity, passing the last path segment as extra.id; a link
     * ending in /app/abc42 passes abc42. A string without any slash splits into one part and is
     * shown in the QR dialog instead. split drops trailing empty strings, so for a link ending in
     * a slash the segment before it is passed.
     */
    private void openLink(String link)
    {
        String[] parts = link.split("/");
        String lastWord = "";
        if(parts!=null && parts.length>1)
            lastWord = parts[parts.length-1];
        else
        {
            showQrDialog(link);
            return;
        }

        Intent intent = new Intent(this,WebActivity.class);
        intent.putExtra("extra.id",lastWord);
        startActivity(intent);

    }
    /**
     * Reads the first account of the app's type and its uid user data, falling back to uid 0 when
     * there is no account, then fills the drawer header with the profile image, the stored
     * username and the uid as referer. Called from onCreate and on the cardUpdateAction and
     * update_fullname broadcasts.
     */
    private void refreshAccount() {

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(getResources().getString(R.string.account_type));
        String uid = "0";
        if(accounts!=null && accounts.length>0)
        {
            accountName = accounts[0].name;
            uid = accountManager.getUserData(accounts[0], "uid");
        }
        String username = AppUtils.getUsername(MycardsActivity.this);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerLayout = navigationView.getHeaderView(0);

        ImageView imgv_profile = (ImageView) headerLayout.findViewById(R.id.circleView);
        Drawable error = context.getResources().getDrawable(R.drawable.unknown_user);
        // The profile image URL is appUrl with every /app occurrence removed, followed by
        // profileimage?uid=; unknown_user is shown when loading fails, and the image is requested
        // at 300 by 300.
        ImageLoader.getInstance(context).loadWithDrawable(ApiConfig.appUrl.replace("/app","")+"profileimage?uid="+uid,imgv_profile,error,300,300);

        accountNameView = (TextView) headerLayout.findViewById(R.id.account_name);
        TextView referer = (TextView) headerLayout.findViewById(R.id.account_referer);
        accountNameView.setText(username);
        // Zero-pads the uid to eight digits, so uid 42 shows as 00000042; a uid that is not a
        // number makes Integer.valueOf throw.
        referer.setText(String.format("%08d",Integer.valueOf(uid)));
        // The account header opens the account screen; its sign-out result (999) closes this one.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MycardsActivity.this, PreferencesActivity.class), 999);
            }
        });
        // The adapter is built once, with the account name known at that time; later calls keep
        // it, and the state restore in onCreate depends on it existing.
        if (filterAdapter == null)
            this.filterAdapter = new NavigationAdapter(this,accountName);
    }

    /**
     * Holds the text shown by the last showQrDialog call so the Yes button can open it.
     */
    String scannedText = "";
    /**
     * Shows the raw code and offers to open it elsewhere: Yes parses it as a URI and starts an
     * ACTION_VIEW chooser, and No only dismisses.
     */
    private void showQrDialog(String qr) {
        scannedText = qr;
        AlertDialog.Builder builder = new AlertDialog.Builder(MycardsActivity.this);
        builder.setTitle("QR format")
                .setMessage(qr + "\n\nDo you want to open in others apps?")
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scannedText));
                        startActivity(Intent.createChooser(intent, "View"));
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }


    /**
     * When consent is incomplete, switches the consent view model to version mode, observes its
     * response with an ObserverRouter tagged 0, and opens ConsentActivity. Runs on every onResume
     * and on the update_consent broadcast; when consent is complete it does nothing.
     */
    public void checkConsent()
    {
        if(!AppUtils.isConsentComplete(getApplicationContext()))
        {
            consentViewModel.setModeVersion();
            consentViewModel.getResponse().observe(this,new ObserverRouter(this,0));
            Intent intent = new Intent(hostActivity, ConsentActivity.class);
            hostActivity.startActivity(intent);
        }
    }

    /**
     * Static handler that takes the activity explicitly. Any non-null response removes every
     * observer this activity has on the consent response, and a response of 1 also refreshes the
     * card list when the fragment is present. A null response changes nothing.
     */
    public static void handleRefreshResponse(MycardsActivity activity, Integer response) {
        if (response!=null){
            if(response == 1) {
                CardlistFragment f = (CardlistFragment) activity.getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                if (f != null) {

                    f.onRefresh();
                }
            }
            activity.consentViewModel.getResponse().removeObservers(activity);
        }
    }

    /**
     * Notifies observers of CARDS_URI, requests an expedited manual sync for the first account
     * under the app's authority, and broadcasts cardUpdateAction with the authority as category,
     * so the receiver from onResume refreshes the list. The broadcast is sent even when there is
     * no account and no sync was requested.
     */
    public void syncCards()
    {
        getContentResolver().notifyChange(CardProvider.CARDS_URI, null);
        AccountManager accountManager = AccountManager.get(this);
        Account[] a_accounts = accountManager.getAccountsByType(getResources().getString(R.string.account_type));

        if(a_accounts.length>0)
        {
            Bundle b = new Bundle();
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            b.putBoolean( ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(
                    a_accounts[0],
                    getResources().getString(R.string.account_authority),
                    b);
        }
        Intent intent = new Intent();
        intent.setAction(this.cardUpdateAction);
        intent.addCategory(getString(R.string.account_authority));
        this.sendBroadcast(intent);
    }

    /**
     * Shows the success dialog and syncs only for response 1; other values and null are ignored.
     */
    public static void onPrivateSubscribeResult(MycardsActivity activity, Integer response){
        if (response!=null){
            if(response == 1) {
                AppUtils.showErrorDialog("Subscribe success", activity.hostActivity);
                activity.syncCards();
            }
        }
    }

    /**
     * Same handling as onPrivateSubscribeResult, applied to ticket subscriptions.
     */
    public static void onTicketSubscribeResult(MycardsActivity activity, Integer response){
        if (response!=null){
            if(response == 1) {
                AppUtils.showErrorDialog("Subscribe success", activity.hostActivity);
                activity.syncCards();
            }
        }
    }

    /**
     * Opens StoreActivity with a slide transition only when the online preference is true; a
     * missing preference counts as false and shows the permission-denied alert.
     */
    static void openStore(final MycardsActivity activity)
    {
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(activity.context);
        Boolean online = prfs.getBoolean("online", false);
        if (online)
        {
            Intent i = new Intent(activity.hostActivity, StoreActivity.class);
            activity.hostActivity.startActivity(i);
            activity.overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
        }
        else
        {
            AppUtils.showErrorDialog(activity.getString(R.string.alert_permission_denied),activity.context);
        }
    }

    /**
     * Order matters here: refreshAccount creates filterAdapter before the saved category position
     * is applied to it, and the action strings are set before onResume registers the receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The all-cards label is only the default; a saved state later replaces it with
        // currentSubtitle.
        subtitle = getResources().getString(R.string.all_cards);
        consentViewModel = new ConsentViewmodel();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mycards);

        // The tapped card id is restored here and again in onRestoreInstanceState.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("cardid"))
                cardId = savedInstanceState.getString("cardid");
        }
        context = this;
        Toolbar toolbar = findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        resources = getResources();

        this.feedUpdateAction = resources.getString(R.string.action_update_feed);
        this.cardUpdateAction = resources.getString(R.string.action_update_card);
        this.categoryUpdateAction = resources.getString(R.string.action_update_category);
        this.cardDetailUpdateAction = resources.getString(R.string.action_update_card_detail);
        this.logoutAction = resources.getString(R.string.action_logout);
        this.progressDismissAction = resources.getString(R.string.action_progress_dismiss);
        this.hostActivity = this;

        fragmentManager = getSupportFragmentManager();
        // Looks up the task fragment by tag first, so a recreated activity reuses the existing one
        // and only one is ever added.
        taskFragment = (TaskFragment) fragmentManager.findFragmentByTag("task");
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            fragmentManager.beginTransaction().add(taskFragment, "task").commit();
        }

        // Asks the API client for an account sync each time the activity is created.
        new CardApiClient(MycardsActivity.this,ApiConfig.baseUrlWithoutSlash).requestAccountSync();

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_mycards_drawer);

        newBar = findViewById(R.id.create_bar_new);
        qrBar = findViewById(R.id.create_bar_qr);
        updateBar = findViewById(R.id.create_bar_update);

        newBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MycardsActivity.openStore(MycardsActivity.this);
            }
        });
        updateBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(context, NewsActivity.class);
                MycardsActivity.this.startActivity(i);
                MycardsActivity.this.overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
            }
        });
        qrBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // start qr
                if(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(MycardsActivity.this.context, QrScannerActivity.class);
                    startActivityForResult(i, 120);
                }
                else {

                    if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                    {
                        // The snackbar is anchored to the headlines fragment's view, so that
                        // fragment must be in the layout.
                        AppUtils.showSettingsSnackbar(((CardlistFragment) fragmentManager.findFragmentById(R.id.headlines_fragment)).getView(),"For qr scan please allow camera permission",MycardsActivity.this);
                    }
                    else
                    {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},1235);
                    }
                }
            }
        });

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        refreshAccount();
        // This local TextView shadows the searchView field; tapping it expands the search menu
        // item, which onCreateOptionsMenu must already have created.
        TextView searchView = (TextView) findViewById(R.id.toolbar_search);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MycardsActivity.this.searchMenuItem.expandActionView();
            }
        });

        // Restores list state written by onSaveInstanceState; the key oldPositon must keep the
        // same spelling used when saving.
        if (savedInstanceState != null) {
            subtitle = savedInstanceState.getString("currentSubtitle");
            categoryPosition = savedInstanceState.getInt("currentCategoryPosition");
            filterAdapter.setSelectedPosition(categoryPosition);
            searchQuery = savedInstanceState.getString("currentSearchItem", null);
            filterPosition = savedInstanceState.getInt("oldPositon", 0);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,R.string.drawer_open,R.string.drawer_close);

        drawerToggle.setDrawerIndicatorEnabled(true);

        drawerLayout.setDrawerListener(drawerToggle);

        Intent intent = getIntent();
        boolean handled = Intent.ACTION_SEARCH.equals(intent.getAction());

        // Stops any earlier location finder before a new one may be created below.
        if(this.locationHelper !=null)
        {
            this.locationHelper.stopUpdates();
        }

        // Locating starts only when both fine and coarse permissions are granted. The settings
        // snackbar appears only when a rationale is due for both; otherwise both are requested
        // together with code 1236.
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            this.locationHelper = new LocationFinder(this,this);
            this.locationHelper.startLocating();
        }
        else {

            if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION ) && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AppUtils.showSettingsSnackbar(((CardlistFragment) fragmentManager.findFragmentById(R.id.headlines_fragment)).getView(),"For your convenion please enable location permission",MycardsActivity.this);
            }
            else
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1236);
        }
    }

    @Override
    public void onLocation(double lat, double lon){
        if(!this.searching) {
            SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(MycardsActivity.this);
            SharedPreferences.Editor editor = prfs.edit();
            editor.putLong("lat", Double.doubleToRawLongBits(lat));
            editor.putLong("lon", Double.doubleToRawLongBits(lon));
            // commit writes synchronously, so the stored position is in place before onRefresh
            // below runs.
            editor.commit();

            CardlistFragment f = (CardlistFragment) getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
            if (f != null){
                f.onRefresh();
            }

            if (this.locationHelper != null) {
                this.locationHelper.stopUpdates();
            }
        }
    }

    @Override
    public void createProgress(){
        // Shows an untitled waiting dialog and stores it in the static field for dismisProgress
        // and onAttatchAgain.
        progressDialog = ProgressDialog.show(this, "", this.getString(R.string.MSG_WAITING));
    }

    @Override
    public void dismisProgress(){
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCardLoaded(String cardid, boolean subscribed, boolean self, String description, OnlineCard onlineCard) {
        if(subscribed) {
            Intent i = new Intent(this, CardHomeActivity.class);
            if(!cardid.startsWith("OL")) {
                i = new Intent(this, CardPhotoHomeActivity.class);
            }
            i.putExtra("card_id", cardid);
            i.putExtra("tab_id", 9);
            startActivity(i);
        } else {
            Intent i = new Intent(this, InformationActivity.class);
            i.putExtra("cardid", cardid);
            i.putExtra("flag", self);
            startActivity(i);
        }
    }



    @Override
    public void onCardError(String cardId, String description, ResultResponse result) {
        Cursor c = getContentResolver().query(CardProvider.CARDS_ONLINE_URI,
                new String[] { "greeting_msg" }, " _id like ? ",
                new String[] { cardId }, null);
        boolean hasGreeting = c.moveToNext() && c.getString(c.getColumnIndex("greeting_msg")) != null;
        c.close();
        if (hasGreeting) {
            Intent i = new Intent(this, InformationActivity.class);
            i.putExtra("cardid", cardId);
            startActivity(i);
        } else {
            AppUtils.showErrorDialog(result.msg,MycardsActivity.this);
        }
    }

    // Splits tag/length/value fields: two-digit tag, two-digit length, then the value
    public HashMap<Integer,String> parseQrFields(String raw) {
        HashMap<Integer,String> map = new HashMap<>();
        String tagData = raw;
        while(tagData.length()>0){
            int tag = Integer.valueOf(tagData.substring(0,2));
            int l = Integer.valueOf(tagData.substring(2,4));
            String v = tagData.substring(4,4+l);
            tagData = tagData.substring(4+l);
            map.put(tag, v);
        }
        return map;
    }

    /**
     * Dialog button listener that opens WebActivity for the card id given at construction; used
     * after points are added.
     */
    class WebIdListener implements DialogInterface.OnClickListener {
        private String extraId;

        WebIdListener(String extraId)
        {
            this.extraId = extraId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(context, WebActivity.class);
            i.putExtra("extra.id",this.extraId);
            MycardsActivity.this.startActivity(i);
        }
    }

    /**
     * Behaves like WebIdListener; used for the 252 result of the prompt pay task.
     */
    class WebLinkListener implements DialogInterface.OnClickListener {
        String extraId;

        public WebLinkListener(String extraId) {
            this.extraId = extraId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(context, WebActivity.class);
            i.putExtra("extra.id",this.extraId);
            MycardsActivity.this.startActivity(i);
        }
    }

    /**
     * Opens ProfileActivity with the first entry from QrCodeGenerator.getUserInfo as uid, using
     * request code 100 so onActivityResult can record the finished profile; a null or empty result
     * shows a retry message instead.
     */
    public void openProfile() {
        String[] idrefer = QrCodeGenerator.getUserInfo(this);
        if(idrefer != null && idrefer.length>0) {
            Intent i = new Intent(this, ProfileActivity.class);
            i.putExtra("uid", idrefer[0]);
            startActivityForResult(i, 100);
        } else {
            AppUtils.showErrorDialog("Please wait and try again later.",MycardsActivity.this);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {

        if (request == 999 && result == RESULT_OK) {
            // data is read without a null check here, so the account screen must return an Intent
            // along with OK.
            Bundle extras = data.getExtras();
            if(extras != null)
            {
                if(extras.getBoolean("signed_out"))
                {
                    finish();
                }
            }

        } else if (request == 100 && result == RESULT_OK) {
                // The profile is marked complete before extras are read, so even an OK result
                // without extras sets the flag.
                SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this.context);
                SharedPreferences.Editor edit = prfs.edit();
                edit.putBoolean("profileComplete", true);
                edit.commit();
                Bundle extra = data.getExtras();
                if(extra!=null) {
                    String url = extra.getString("url");
                    String[] parts = url.split("/");
                    String username = parts[7];
                    AppUtils.setUsername(this,username);
                    if (accountNameView != null) {
                        String uname = AppUtils.getUsername(MycardsActivity.this);
                        accountNameView.setText(uname);
                    }
                }
        }
        else if(data!=null)
        {
            Bundle extra = data.getExtras();
            if(extra!=null)
            {
                // The scanner returns the decoded text under result and an optional serial under
                // code.
                String code = extra.getString("result");
                String serialNumber = extra.getString("code");
                if(code!=null) {
                    // An empty result with a serial subscribes to a ticket card with that serial
                    // through the task fragment; the outcome arrives in onPostExecute as
                    // ticketcardsub.
                    if(serialNumber!=null && code.isEmpty()){
                        TicketCardSubscribeTask apiThread = new TicketCardSubscribeTask(this,this);

                        Bundle b = new Bundle();
                        b.putString("serial",serialNumber);

                        if (taskFragment != null) {
                            taskFragment.executeTask(b,apiThread);
                        }

                    } else {
                        boolean checksum_result = false;
                        // A code of at least 10 characters whose last 8 begin with 63 is checked
                        // as a tag-length-value payload; those last 8 characters are tag 63, a
                        // two-digit length and four hex digits.
                        if(!code.isEmpty() && code.length()>=10) {
                            String checksum = code.substring(code.length() - 8, code.length());
                            if (checksum.startsWith("63")) {
                                // CRC-16 over the payload up to and including the checksum tag
                                String body = code.substring(0, code.length() - 4);
                                byte[] bytes = body.getBytes();
                                int crc = 0xFFFF;          // initial value
                                int polynomial = 0x1021;   // 0001 0000 0010 0001  (0, 5, 12)
                                // The CRC is computed bit by bit, most significant bit first: each
                                // input bit is compared with the register's top bit, and when they
                                // differ the shifted register is XORed with 0x1021. The 0xffff
                                // mask below drops bits shifted past 16.
                                for (byte b : bytes) {
                                    for (int i = 0; i < 8; i++) {
                                        boolean bit = ((b   >> (7-i) & 1) == 1);
                                        boolean c15 = ((crc >> 15    & 1) == 1);
                                        crc <<= 1;
                                        if (c15 ^ bit) crc ^= polynomial;
                                    }
                                }
                                crc &= 0xffff;
                                // The computed value is upper-case hex, and contentEquals is
                                // case-sensitive, so a trailing 6304ABCD matches only when the CRC
                                // formats as ABCD.
                                String crc_hex = String.format("%04x", crc).toUpperCase();
                                checksum_result = crc_hex.contentEquals(checksum.substring(4));
                            }
                        }

                        // Any RuntimeException in the routing below, such as a number that does
                        // not parse or a missing colon-separated part, ends in the Wrong QR
                        // dialog.
                        try {
                        if (checksum_result) {
                            try {
                                // Checksummed payloads go to the prompt pay lookup: tag 54 gives
                                // the amount, tag 59 the name, and tag 29 holds nested fields that
                                // give the id.
                                HashMap<Integer, String> qr = parseQrFields(code);

                                Double amount = 0.0;
                                if(qr.containsKey(54)){
                                    amount = Double.valueOf(qr.get(54));
                                }

                                // A missing tag 29 makes parseQrFields throw, and the catch below
                                // turns that into Wrong QR format.
                                HashMap<Integer, String> qrfield_29 = parseQrFields(qr.get(29));
                                String promptpayid = "";

                                if(qrfield_29.containsKey(1)){
                                    // Subfield 1 loses its first four characters and gains a
                                    // leading 0, so 0066812345678 becomes 0812345678. Subfields 2
                                    // and 3 are used as they are, and when none of the three is
                                    // present the id stays empty.
                                    promptpayid = "0"+qrfield_29.get(1).substring(4);
                                } else if(qrfield_29.containsKey(2)){
                                    promptpayid = qrfield_29.get(2);
                                }else if(qrfield_29.containsKey(3)){
                                    promptpayid = qrfield_29.get(3);
                                }

                                String name = "";
                                if(qr.containsKey(59)){
                                    name = qr.get(59);
                                }

                                GetPromptPayTask task = new GetPromptPayTask(this, this);

                                Bundle b = new Bundle();
                                b.putString("promptpayId", promptpayid);
                                b.putDouble("amount", amount);
                                // The key is spelled acountname.
                                b.putString("acountname", name);

                                if (taskFragment != null) {
                                    taskFragment.executeTask(b,task);
                                }
                            } catch (Exception e) {
                                AppUtils.showErrorDialog("Wrong QR format", context);
                            }
                        }
                        else if(code.startsWith("ldcd://BP")) {
                            String parts[] = code.split(":");
                            int card_no = Integer.valueOf(parts[2].substring(1));
                            String card_id =  "OL" + card_no;
                            boolean allow = false;
                            Cursor c = getContentResolver().query(CardProvider.CARDS_URI, new String[]{ "has_plastic"},
                                    "card_id like ? ", new String[]{card_id}, null);
                            if ( c!=null && c.moveToFirst() ) {
                                if(c.getInt(0)==1)
                                    allow = true;
                            }
                            if (c != null)
                                c.close();

                            if(allow) {
                                String verify = parts[3];
                                Intent i = new Intent(this,BindPlasticActivity.class);
                                Bundle b = new Bundle();
                                b.putString("card_id", "OL" + card_no);
                                b.putString("code", verify);
                                i.putExtras(b);
                                this.startActivity(i);
                            }
                            else
                            {
                                AppUtils.showErrorDialog("Wrong QR",context);
                            }
                        } else if(code.startsWith("ldcd://UP"))
                        {
                            String parts[] = code.split(":");
                            int card_no = Integer.valueOf(parts[2].substring(1));
                            String card_id =  String.valueOf(card_no);
                            Intent i = new Intent(context, WebActivity.class);
                            i.putExtra("extra.id",card_id);
                            i.putExtra("extra.qr",code);
                            startActivity(i);
                        } else if(code.length()<20)
                        {
                            if(code.startsWith("MT") && code.split(":").length > 1) {
                                // Only the part after the first colon is used, so MT:AB:C passes
                                // AB.
                                String car_no = code.split(":")[1];

                                TicketCardSubscribeTask apiThread = new TicketCardSubscribeTask(this,this);

                                Bundle b = new Bundle();
                                b.putString("serial",car_no);

                                if (taskFragment != null) {
                                    taskFragment.executeTask(b,apiThread);
                                }
                            } else if(code.startsWith("TK") && code.split(":").length > 1) {
                                String car_no = code.split(":")[1];
                                AddPointTicketTask apiThread = new AddPointTicketTask(this,this);
                                Bundle b = new Bundle();
                                b.putString("serial",car_no);
                                b.putString("cardId",null);
                                if (taskFragment != null) {
                                    taskFragment.executeTask(b,apiThread);
                                }
                            } else {
                                AppUtils.showErrorDialog("Wrong QR",context);
                            }
                        } else if(code.startsWith("ldcd://UD"))
                        {
                            String parts[] = code.split(":");
                            int card_no = Integer.valueOf(parts[2].substring(1));
                            String card_id =  String.valueOf(card_no);
                            String amount = parts[3];
                            Intent i = new Intent(this,WebActivity.class);
                            i.putExtra("extra.id",card_id);
                            i.putExtra("extra.qr",code);
                            startActivity(i);
                        } else if("ldcd://UC".equalsIgnoreCase(code.substring(0,9))) {
                            String parts[] = code.split(":");
                            int card_no = Integer.valueOf(parts[2].substring(1));
                            String card_id =  String.valueOf(card_no);
                            Intent i = new Intent(this,WebActivity.class);
                            i.putExtra("extra.id",card_id);
                            i.putExtra("extra.qr",code);
                            startActivity(i);
                        } else if("ldcd://ybatqbpneq:UC".equalsIgnoreCase(code.substring(0,20))) {
                            String parts[] = code.split(":");
                            int card_no = Integer.valueOf(parts[3].substring(1));
                            String card_id =  String.valueOf(card_no);
                            Intent i = new Intent(this,WebActivity.class);
                            i.putExtra("extra.id",card_id);
                            i.putExtra("extra.qr",code);
                            i.setData(Uri.parse(code));
                            startActivity(i);
                        } else if ("ldcd://ybatqbpneq:MC".equalsIgnoreCase(code.substring(0,20))) {
                            String parts[] = code.replace("ldcd://","").split(":");
                            int card_no = Integer.valueOf(parts[2].substring(1));
                            String card_id =  String.valueOf(card_no);
                            String card_id_full =  "OL"+card_id;
                            boolean allow = false;
                            Cursor c = getContentResolver().query(CardProvider.CARDS_URI, new String[]{ "name"},
                                    " card_id like ? ", new String[]{card_id_full}, null);
                            if ( c!=null && c.getCount()>0 ) {
                                c.moveToFirst();
                                if(c.getString(0) != null)
                                    allow = true;
                            }
                            if (c != null)
                                c.close();
                            if(allow) {
                                Intent i = new Intent(this,WebActivity.class);
                                i.putExtra("extra.id",card_id);
                                startActivity(i);
                            } else {
                                Intent i = new Intent(this,InformationActivity.class);
                                i.putExtra("cardid", card_id);
                                i.putExtra("flag", false);
                                startActivityForResult(i, 200);
                            }
                        } else if("ldcd://ybatqbpneq:PC".equalsIgnoreCase(code.substring(0,20)))
                        {
                            String parts[] = code.replace("ldcd://","").split(":");
                            String card_id =  "OL"+Integer.valueOf(parts[2].substring(1));
                            String otp = parts[5];
                            String level = parts[3];
                            PrivateCardSubscribeTask apiThread = new PrivateCardSubscribeTask(this,this);
                            Bundle b = new Bundle();
                            b.putString("CardID",card_id);
                            b.putString("otp",otp);
                            b.putString("level",level);

                            if (taskFragment != null) {
                                taskFragment.executeTask(b,apiThread);
                            }
                        } else if (code.startsWith("http://qrhost.example/app/")) {
                            openLink(code);
                        } else if (code.startsWith("https://qrhost.example/app/")) {
                            openLink(code);
                        } else if (code.startsWith("http://portal.example/app/")) {
                            openLink(code);
                        } else if (code.startsWith("https://portal.example/app/")) {
                            openLink(code);
                        } else if (code.startsWith("http://members.example/app/")) {
                            openLink(code);
                        } else if (code.startsWith("https://members.example/app/")) {
                            openLink(code);
                        } else {
                            showQrDialog(code);
                        }
                        } catch (RuntimeException e) {
                            AppUtils.showErrorDialog("Wrong QR",context);
                        }
                    }
                }
            }
        }
        // super runs for every request code, after this class's own handling.
        super.onActivityResult(request, result, data);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_about) {
            Intent i = new Intent(MycardsActivity.this, AboutActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_profile) {
            openProfile();
        } else if (id == R.id.nav_myqr) {
            Intent i = new Intent(MycardsActivity.this, MyqrActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_signout) {
            new AlertDialog.Builder(context)
                    .setMessage(AppUtils.getStringById(context, R.string.confirm_signing_out))
                    .setPositiveButton(AppUtils.getStringById(context,R.string.yes), new LogoutDialogListener(this))
                    .setNegativeButton(AppUtils.getStringById(context, R.string.no), null)
                    .show();
        } else if (id == R.id.nav_blog) {
            // Opens the blog in whichever app handles ACTION_VIEW for that URL.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://news.qrhost.example/"));
            startActivity(i);
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        boolean handled = Intent.ACTION_SEARCH.equals(intent.getAction());
    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onProgressUpdate(Bundle data) {

    }
    /**
     * Reloads the category list and redraws the spinner; it is skipped before refreshAccount has
     * created the adapter. Triggered by the category update broadcast.
     */
    public void refreshFilterAdapter(){
        if (this.filterAdapter != null){
            this.filterAdapter.refresh();
            this.filterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPreExecute() {
        createProgress();
    }

    @Override
    public void onAttatchAgain() {
        if (progressDialog != null) {
            createProgress();
        }
    }

    @Override
    public void onPostExecute(Object result) {
        Bundle bundle = (Bundle)result;
        // Refreshes the categories and reattaches the adapter to the spinner so it shows the new
        // list.
        if (bundle.getString("task").contentEquals("online")){
            if ( this.filterAdapter != null){
                this.filterAdapter.refresh();
                this.filterAdapter.notifyDataSetInvalidated();
                this.filterAdapter.notifyDataSetChanged();
                if (this.filterSpinner != null ){
                    this.filterSpinner.setAdapter(this.filterAdapter);
                }
            }
        }else if (bundle.getString("task").contentEquals("getcreaditpromptpaytask")){
            if (bundle.getBoolean("status")){
                // Removing and then re-adding OL makes ids given with or without the prefix come
                // out the same.
                String card_no = bundle.getString("card_id").replace("OL","");
                String card_id = "OL" + card_no;
                String erpId = bundle.getString("cdid");
                Double amountDouble = bundle.getDouble("amount");
                int amountInt = (int)Math.round(amountDouble);
                String creditName = bundle.getString("credit_name");
                String accountName = bundle.getString("account_name");
                String QRstring = "";
                if(Math.abs(amountDouble - amountInt) < 0.001){
                    QRstring = "ldcd://"+ "UD:9" + String.format("%06d",Integer.valueOf(card_no)) + ":" + erpId + ":" + amountInt + ":";
                }else{
                    QRstring = "ldcd://"+ "UD:9" + String.format("%06d",Integer.valueOf(card_no)) + ":" + erpId + ":" + amountDouble + ":";
                }

                Intent i = new Intent(this, CreditsActivity.class);
                i.putExtra("cardid", card_id);
                i.putExtra("cdid", erpId);
                i.putExtra("code", QRstring);
                i.putExtra("mname", accountName);
                startActivity(i);

            }else if(bundle.getInt("code") == 252){
                String card_no = bundle.getString("card_id").replace("OL","");
                String card_id = "OL" + card_no;
                AppUtils.showDialogWithListener(bundle.getString("msg"), this, new WebLinkListener(card_id));
            }
            else{
                AppUtils.showErrorDialog(bundle.getString("msg"),this);
            }
        }else if(bundle.getString("task").contentEquals("privatecardsub")){
            if (bundle.getBoolean("status")){
                AppUtils.showErrorDialog("Subscribe success", this);
                syncCards();
            }
            else if (bundle.getInt("code", 123) == 260) {
                consentViewModel.setModePrivate(bundle.getString("card_id"),bundle.getString("otp"),bundle.getString("level"));
                consentViewModel.getResponse().removeObservers(this);
                consentViewModel.getProgressStatus().removeObservers(this);
                consentViewModel.getProgressStatus().observe(this, new ProgressObserver(this,1));
                consentViewModel.getResponse().observe(this, new PagedObserver(this,1));
                Intent intent = new Intent(this, ConsentActivity.class);
                startActivity(intent);
            }
            else{
                AppUtils.showErrorDialog(bundle.getString("msg"),this);
            }
        }else if (bundle.getString("task").contentEquals("addpointticket")){
            if (bundle.getBoolean("status")){
                // Looks up the card name for the success message, which also shows the bundle's
                // new value; an unknown card leaves the name empty. The dialog's button opens the
                // card's web page, and a sync follows right away.
                String card_id = bundle.getString("card_id");
                String card_name = "";
                Cursor c = getContentResolver().query(CardProvider.CARDS_URI, new String[]{ "name"},
                        " card_id like ? ", new String[]{card_id}, null);
                if ( c!=null && c.getCount()>0 ) {
                    c.moveToFirst();
                    card_name = c.getString(0);
                }
                if (c != null)
                    c.close();


                AppUtils.showDialogWithListener(context.getString(R.string.add_point_success_alert,bundle.get("new"),card_name), this, new WebIdListener(card_id));
                syncCards();
            }
            else{
                AppUtils.showErrorDialog(bundle.getString("msg"),this);
            }
        }else if(bundle.getString("task").contentEquals("ticketcardsub")) {
            if (bundle.getBoolean("status")) {
                AppUtils.showErrorDialog("Subscribe success", this);
                syncCards();
            } else if (bundle.getInt("code", 123) == 260) {
                consentViewModel.setModeTicket(bundle.getString("card_id"),bundle.getString("serial"));
                consentViewModel.getResponse().removeObservers(this);
                consentViewModel.getProgressStatus().removeObservers(this);
                consentViewModel.getProgressStatus().observe(this, new ProgressObserver(this,1));
                consentViewModel.getResponse().observe(this, new ResultObserver(this,1));
                Intent intent = new Intent(this, ConsentActivity.class);
                startActivity(intent);
            } else {
                AppUtils.showErrorDialog(bundle.getString("msg"), this);
            }
        }

        dismisProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isPrepared = super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_filter);
        this.filterSpinner = (Spinner) item.getActionView().findViewById(R.id.custom_spinner);
        if (this.filterSpinner != null){
            this.filterSpinner.setSelection(filterPosition,false);

            this.filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Keeps filterPosition and categoryPosition in step so onSaveInstanceState
                    // saves both.
                    filterPosition = position;
                    String category = MycardsActivity.this.filterAdapter.getCategory(position);
                    MycardsActivity.this.filterAdapter.setSelectedPosition(position);
                    MycardsActivity.this.filterAdapter.notifyDataSetChanged();
                    categoryPosition = position;
                    CardlistFragment f = (CardlistFragment) MycardsActivity.this.fragmentManager.findFragmentById(R.id.headlines_fragment);
                    // The fragment is cast and used without a null check, so it must be attached
                    // when a category is chosen.
                    f.setCategoryId(category);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        return isPrepared;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mycards, menu);
        this.searchMenuItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
        this.searchView.setMaxWidth(Integer.MAX_VALUE);
        this.searchMenuItem.setVisible(false);

        MenuItem item = menu.findItem(R.id.action_filter);
        item.setActionView(R.layout.custom_spinner);
        this.filterSpinner = (Spinner) item.getActionView().findViewById(R.id.custom_spinner);
        this.filterSpinner.setDropDownWidth(480);
        this.filterSpinner.setAdapter(this.filterAdapter);
        this.filterSpinner.setSelection(0,false);


        Log.d("searchview","yo");
        if (this.searchView != null) {
            Log.d("searchview","notnull");
            // Collapsing the search clears the suggestion query, the searching flag and the saved
            // query, and stops the refresh spinner; expanding only sets the flag.
            MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    CardlistFragment f = (CardlistFragment) getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                    f.setSuggestQuery(null);
                    searching = false;
                    searchQuery = null;
                    f.stopRefreshing();
                    return true;  // Return true to collapse action view
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    searching = true;
                    return true;  // Return true to expand action view
                }
            });

            SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if(MycardsActivity.this.searchView!=null)
                    {
                        MycardsActivity.this.searchView.clearFocus();
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    if(MycardsActivity.this.searchMenuItem!=null && MenuItemCompat.isActionViewExpanded(MycardsActivity.this.searchMenuItem))
                    {
                        CardlistFragment f = (CardlistFragment) getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                        if(!s.isEmpty()) {
                            searchQuery = s;
                            f.setSuggestQuery(s);
                        }
                    }
                    return false;
                }
            };


            // Closing the search view clears the suggestion query; returning false lets the view
            // close as usual.
            this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                   CardlistFragment f = (CardlistFragment) getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                   f.setSuggestQuery(null);
                   return false;
                }
            });



            this.searchView.setOnQueryTextListener(listener);
        }


        // After recreation with a saved query, this reopens search, puts the query back and
        // reloads suggestions 250 ms after the menu is built.
        if(this.searchView!=null && searchQuery!=null)
        {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    MycardsActivity.this.searchMenuItem.expandActionView();
                    searchView.setQuery(searchQuery, false);
                    searching = true;
                    CardlistFragment f = (CardlistFragment) getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                    if(f!=null)
                        f.loadSuggestion();

                }
            },250);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if(getSupportFragmentManager().getBackStackEntryCount()>0)
            {
                getSupportFragmentManager().popBackStack();
                this.drawerToggle.setDrawerIndicatorEnabled(true);
                this.drawerToggle.syncState();

                return true;
            }
            if(drawerToggle.onOptionsItemSelected(item)){
                return true;
            }
        } else if (id == R.id.action_search) {
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle indicator with the drawer's restored open or closed state.
        this.drawerToggle.syncState();
    }

    @Override
    public boolean onSearchRequested() {
        MenuItemCompat.expandActionView(searchMenuItem);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1235) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(context, QrScannerActivity.class), 120);
            } else {
                AppUtils.showSettingsSnackbar(((CardlistFragment) fragmentManager.findFragmentById(R.id.headlines_fragment)).getView(),"For qr scan please allow camera permission",this);
            }
        } else if (requestCode == 1236) {
            if (grantResults != null && grantResults.length > 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                this.locationHelper = new LocationFinder(this,this);
                this.locationHelper.startLocating();
            } else {
                AppUtils.showCustomToast("Cannot get locations permission", this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(cameraImageUri!=null)
        {
            outState.putString("cameraImageUri",cameraImageUri.toString());
        }

        if(cardId!=null)
        {
            outState.putString("cardid",cardId);
        }
        super.onSaveInstanceState(outState);
        // These are written after super, into the same bundle, so they are saved with the rest of
        // the state.
        outState.putInt("currentCategoryPosition",this.categoryPosition);
        outState.putString("currentSubtitle",this.subtitle);
        outState.putString("currentSearchItem",this.searchQuery);
        outState.putInt("oldPositon",this.filterPosition);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState.containsKey("cameraImageUri"))
        {
            cameraImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }

        if(savedInstanceState.containsKey("cardid"))
        {
            cardId = savedInstanceState.getString("cardid");
        }
    }

    @Override
    public void onPause() {
        if(this.locationHelper!=null)
            this.locationHelper.stopUpdates();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if(this.receiver!=null)
        {
            unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this.getApplication(),getString(R.string.facebook_adid));

        IntentFilter filter = new IntentFilter();

        filter.addAction(feedUpdateAction);
        filter.addAction(cardUpdateAction);
        filter.addAction(cardDetailUpdateAction);
        filter.addAction(categoryUpdateAction);
        filter.addAction(logoutAction);
        filter.addAction(progressDismissAction);
        filter.addAction("update_profile");
        filter.addAction("update_consent");
        filter.addAction("update_fullname");
        filter.addAction("force_kill");
        // Broadcasts with no category or with this authority category match; a broadcast carrying
        // any other category does not.
        filter.addCategory(getString(R.string.account_authority));

        // Drops any earlier receiver first, so repeated resumes never leave two registered.
        if(this.receiver!=null)
        {
            unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Card updates refresh the drawer header, reload the list unless a search is
                // showing, and always stop the refresh spinner.
                if(action.contentEquals(MycardsActivity.this.cardUpdateAction)) {

                    refreshAccount();
                    final CardlistFragment f = (CardlistFragment) getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);

                    if (f != null) {
                        if (!searching) {
                            f.refreshAdapter();
                            f.showEmptyState();
                        }
                        f.stopRefreshing();

                    }
                } else if (action.contentEquals("force_kill")) {
                    finish();
                } else if (action.contentEquals("update_consent")) {
                    checkConsent();
                } else if (action.contentEquals(MycardsActivity.this.logoutAction)) {
                    MycardsActivity.this.startActivity(new Intent(MycardsActivity.this.context,WelcomeActivity.class));
                    AppUtils.logout();
                    MycardsActivity.this.finish();
                } else if (action.contentEquals(MycardsActivity.this.categoryUpdateAction)) {
                    MycardsActivity.this.refreshFilterAdapter();
                } else if (action.contentEquals(MycardsActivity.this.progressDismissAction)) {
                    // A progress-dismiss broadcast triggers syncCards, whose own card update
                    // broadcast is handled by the first branch, so the chain ends there.
                    MycardsActivity.this.syncCards();
                }else if (action.contentEquals("update_profile")){
                    final CardlistFragment f = (CardlistFragment) getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                    if(f!=null){
                        if(AppUtils.isProfileComplete(getApplicationContext())){
                            f.dismissSnackbar();
                        } else {
                            f.showErrorSnackbar();
                        }
                    }
                } else if (action.contentEquals("update_fullname")) {
                    refreshAccount();
                }
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        TextView counter = (TextView) findViewById(R.id.item_update_count);
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        // Shows the unread update count on the badge; the badge is hidden when the stored count is
        // zero or missing.
        int newupdates = prfs.getInt("newupdates", 0);
        if(newupdates>0)
        {
            counter.setVisibility(View.VISIBLE);
            counter.setText(String.valueOf(newupdates));
        } else {
            counter.setVisibility(View.GONE);
        }

        checkConsent();
    }

    /**
     * Spinner position restored in onPrepareOptionsMenu and saved under oldPositon.
     */
    private int filterPosition = 0;
    @Override
    public void onCardSelected(int pos, String cardId, String name, boolean s_own, boolean s_card,int onlinestatus) {
        this.cardId = cardId;

        if(!s_card)
        {
            Intent intent = new Intent(this,InformationActivity.class);
            intent.putExtra("cardid",cardId);
            intent.putExtra("flag",false);
            intent.putExtra("onlinestatus",onlinestatus);
            startActivityForResult(intent, 200);
            // subscribe screen
        } else {
            String card_sync = CardSyncAdapterService.getCurrentSyncId();

            if((card_sync!=null && cardId.contentEquals(card_sync)))
            {
                Toast.makeText(getApplicationContext(), AppUtils.getStringById(context, R.string.activity_mycard_photo_card_sync),Toast.LENGTH_SHORT).show();
            }
            else {
                if (s_own) {
                    new LoadCardTask(this, cardId, true, "normal").execute(0);
                } else if(!cardId.startsWith("OL")) {
                    Intent i = new Intent(this, CardPhotoHomeActivity.class);
                    i.putExtra("card_id", cardId);
                    i.putExtra("tab_id", 0);
                    startActivity(i);
                }
                else {
                    String uid = cardId.replace("OL", "");
                    Intent i = new Intent(this, WebActivity.class);
                    i.putExtra("extra.id", cardId);
                    startActivity(i);
                }
                // The slide transition applies to all three screens opened above but not to the
                // toast case.
                this.overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
            }
        }
    }


}
