/*
 * Signs a user in by one of four routes: a username and password task, a sign-in screen that
 * returns a code, a forgot-password screen, and screens that return a URL carrying token, uid and
 * login id. Every route first fills the shared extras bundle and then calls completeLogin, which
 * reads token, user, uid and msg from it. completeLogin replaces this app's accounts in
 * AccountManager, turns on sync and starts services, then opens My cards or runs the consent and
 * online-card flow. Background tasks run through a retained TaskFragment and report back through
 * the TaskCallback methods, which show and hide the shared progress dialog and route on the
 * result's "task" value.
 */
package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmRegisterServiceForground;
import com.synera.cards.client.view.AccountAuthenticatorActivity;
import com.synera.cards.yaowarat.R;
import app.cards.AppUtils;
import app.cards.EspressoIdling;
import app.feed.TaskFragment;
import app.task.BaseBundleTask;
import app.task.LoadCardTask;
import app.task.LoginTask;
import app.task.OneLoginTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The Login Activity.
 */
public class LoginActivity extends AccountAuthenticatorActivity
        implements BaseBundleTask.TaskCallback, View.OnTouchListener, LoadCardTask.CardListener {

    /**
     * Static, so one dialog reference is shared by every instance; createProgress builds a new
     * dialog only when this one is null or not showing.
     */
    public static ProgressDialog progressDialog;

    /**
     * Token read in onCreate from the first stored account of this app's type; null when there is
     * none.
     */
    private String token = null;

    /**
     * Opens My cards with the given value as its "token" extra, sets result code 1 for the caller,
     * broadcasts "close_welcome", and closes the progress dialog before finishing.
     */
    public void openMycards(String token) {

        Intent i = new Intent(getApplicationContext(), MycardsActivity.class);
        i.putExtra("token", token);

        startActivity(i);

        setResult(1,null);
        AppUtils.broadcastAction(this,"close_welcome");
        dismisProgress();
        finish();
    }
    /**
     * Success callback of the LoadCardTask started by runOnlineTask; only the id is passed on, to
     * WebActivity as "extra.id".
     */
    @Override
    public void onCardLoaded(String id,boolean status ,boolean canDelte,String url,OnlineCard card) {
        dismisProgress();
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra("extra.id",id);
        AppUtils.broadcastAction(this,"close_welcome");
        startActivity(i);

        finish();

    }




    /**
     * Also called by onPreExecute and onAttatchAgain, so a task started or reattached while a
     * dialog is already showing adds no second one.
     */
    @Override
    public void createProgress() {
        if (progressDialog == null || !progressDialog.isShowing())
            try {

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.login_progress));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);

                progressDialog.show();
            }catch (WindowManager.BadTokenException t) {
                t.printStackTrace();
            }
            catch (Exception e){
                progressDialog = null;

            }

    }

    @Override
    public void dismisProgress() {

        // The reference is not cleared after dismissal; createProgress relies on isShowing to tell
        // that it is closed.
        if (progressDialog != null) {
            try {
                progressDialog.cancel();
                progressDialog.dismiss();
            }catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Results come back through onCardLoaded or onCardError, since this activity is passed as the
     * listener.
     */
    private void runOnlineTask() {
        new LoadCardTask(this, AppUtils.getDebugAppId(this),true,"normal").execute(0);

    }


    @Override
    public void onCardError(String task, String msg, ResultResponse r) {

        // Expects a non-null response object, because its msg is shown directly.
        AppUtils.showErrorDialog(r.msg,this);
        dismisProgress();
    }

    /**
     * Static, with the activity passed in, so the button listener and the keyboard action listener
     * share it. The keyboard is hidden when a view has focus.
     */
    static void submitLogin(LoginActivity activity) {
        // The login button is enabled again only in onPostExecute, so it stays disabled when no
        // task fragment exists.
        int idlingCount = EspressoIdling.counter;
        if (activity.loginButton != null)
        /* Prevent multiple taps */
            activity.loginButton.setEnabled(false);

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && activity.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Field values are sent as typed, with no trimming; the text watcher already keeps the
        // button off while either field is empty.
        Bundle data = new Bundle();
        data.putString("user", activity.usernameInput.getText().toString());
        data.putString("pass", activity.passwordInput.getText().toString());

        // Uses the context and loginActivity fields, which are set only in onCreate, so this must
        // not run earlier.
        LoginTask loginTask = new LoginTask(activity.context, activity.loginActivity);
        if (activity.taskFragment != null)
            activity.taskFragment.executeTask(data, loginTask);
    }

    private EditText usernameInput;
    private EditText passwordInput;
    private TaskFragment taskFragment;
    private Bundle extras;
    private Button loginButton;
    private Button forgotButton;
    private LoginActivity loginActivity;
    private Context context;

    private ConsentViewmodel consentViewModel;
    private String accessToken = "";

    /**
     * Needs extras to hold at least "user"; "token", "uid" and "msg" may be absent, and the token
     * is saved through AppUtils only when non-empty.
     */
    private void completeLogin() {
        String token =  extras.getString("token");
        final String accountType = getString(R.string.account_type);
        String accountName = extras.getString("user");
        String uid = extras.getString("uid");
        final Account account = new Account(accountName, accountType);

        AccountManager am = AccountManager.get(this);

        if (token != null && !token.isEmpty()) {
            AppUtils.setToken(this,token);

        }


        // Clears every account of this app's type, so the device keeps only the account being
        // added.
        Account accounts[] = AccountManager.get(this).getAccounts();
        for(int i=0;i<accounts.length;i++)
        {
            if(accounts[i].type.intern().contentEquals(getString(R.string.account_type)))
            {
                // The same account is removed synchronously so that addAccountExplicitly below can
                // add it again; other accounts go through the asynchronous removeAccount with no
                // callback.
                if (accounts[i].equals(account))
                    AccountManager.get(this).removeAccountExplicitly(accounts[i]);
                else
                    AccountManager.get(this).removeAccount(accounts[i], null, null);
            }
        }


        Bundle userdata = new Bundle();
        userdata.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        userdata.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        userdata.putString(AccountManager.KEY_CALLER_UID, uid);
        userdata.putString(AccountManager.KEY_PASSWORD, "");
        userdata.putString(AccountManager.KEY_AUTHTOKEN, token);

        // Password is never stored

        boolean success = am.addAccountExplicitly(account, "", userdata);
        // addAccountExplicitly returns false when the account could not be added, and then the
        // token and uid user data are not written.
        if (success) {
            am.setUserData(account, "token", token);
            am.setUserData(account, "uid", uid);
        }

        // The same bundle goes back as the authenticator result even when adding the account
        // failed.
        setAccountAuthenticatorResult(userdata);

        // The foreground service is started only when it reports itself not running, so repeated
        // logins do not start it twice.
        if (!GcmRegisterServiceForground.isRunning())
            startForegroundService(new Intent(this, GcmRegisterServiceForground.class));

        startService(new Intent(this, CheckVersionService.class));

        ContentResolver.setIsSyncable(account, accountType, 1);

        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(account, accountType, true);
        // The period is in seconds, so 1000L asks for a sync about every 16.7 minutes.
        ContentResolver.addPeriodicSync(account, accountType, new Bundle(), 1000L);



        // The bundle's msg value is what reaches My cards as its token extra.
        String  msg =  extras.getString("msg");


        // In this mode a finished consent runs the card task at once; otherwise ConsentActivity
        // opens under request 11201, whose result is ignored below.
        if(AppUtils.isDebugShop(this)) {

            if(AppUtils.isConsentComplete(this))
                runOnlineTask();
            else{
                Intent i = new Intent(this, ConsentActivity.class);

                startActivityForResult(i, 11201);

            }
        }
        else
            openMycards(msg);

    }
    private TextView.OnEditorActionListener doneListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the send action submits; returning false leaves the event to the default editor
            // handling.
            if (actionId == EditorInfo.IME_ACTION_SEND){
                submitLogin(LoginActivity.this);
            }
            return false;
        }
    };

    /**
     * Request codes: 100 and 400 return a URL, 200 the forgot-password result, 300 a sign-in code,
     * and 11201 consent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {

            if (resultCode == RESULT_OK) {
                // The dialog is shown before the URL is parsed; with no data, completeLogin runs
                // on whatever extras already holds.
                createProgress();
                if (data != null){
                    Bundle extras = data.getExtras();
                    String url = extras.getString("url");
                    try {
                        Log.d("DataResponseLogin", extras.toString());

                        url = URLDecoder.decode(url, "UTF-8");
                        String urlParts[] = url.split("/");
                        String loginId = urlParts.length > 7 ? urlParts[7] : null;
                        if(loginId == null)
                            loginId = urlParts[4];

                        // Saved token and uid are kept when extras already exists, for example
                        // after it is restored in onCreate; only the user is replaced.
                        if (this.extras == null) {
                            this.extras = new Bundle();
                            final String token = urlParts[5];
                            final String uid = urlParts[6];
                            this.extras.putString("token", token);
                            this.extras.putString("uid", uid);
                        }

                        this.extras.putString("user", loginId);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                completeLogin();


            }else {
                // Login Failed
                AppUtils.showErrorDialog("Login Fail", this);
            }
        }
        else if(requestCode == 200){
            if (resultCode == RESULT_OK) {
                // Only a result that carries a "token" replaces extras and completes login;
                // anything else is ignored silently.
                Bundle result = data.getExtras();
                if(result != null && result.getString("token") != null) {
                    extras = result;
                    completeLogin();
                }

            }
        }
        else if(requestCode == 300){
            if (resultCode == RESULT_OK) {
                Bundle tokenData =  new Bundle();
                // Kept in a field because a failed onelogin task builds the social token from it
                // in onPostExecute.
                accessToken = data.getExtras().getString("code");
                tokenData.putString("access_token",accessToken);
                tokenData.putString("appid",getString(R.string.app_id));
                OneLoginTask oneLoginTask =  new OneLoginTask(this,this);
                if(taskFragment != null)
                    taskFragment.executeTask(tokenData,oneLoginTask);
            }
            else {
                Log.d("ddd","ohon");
            }
        }

        else if(requestCode == 400){
            if (resultCode == RESULT_OK) {


                if(data != null){

                    // Same URL layout as request 100. Here any other exception than an unsupported
                    // encoding shows "Login Fail" and skips completeLogin.
                    String url = data.getStringExtra("url");
                    try {
                        url = URLDecoder.decode(url, "UTF-8");
                        String urlParts[] = url.split("/");
                        // Unlike request 100, part 7 is required here, with no fallback to part 4.
                        String loginId = urlParts[7];

                        if (extras == null) {
                            extras = new Bundle();
                            final String token = urlParts[5];
                            final String uid = urlParts[6];
                            extras.putString("token", token);
                            extras.putString("uid", uid);
                        }

                        extras.putString("user", loginId );

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showErrorDialog("Login Fail", this);
                        return;
                    }
                }


                completeLogin();

            }
        }
        else if(requestCode == 11201){
            // Consent result needs no handling here
        }
        else {
            Log.d("ddd","ohon");
        }

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        consentViewModel = new ConsentViewmodel();
        consentViewModel.setModeLogin();
        // Status 1 runs the card task; status 2 logs out of Facebook, removes every account of
        // this type and closes the screen; other values do nothing.
        consentViewModel.getResponse().observe(this, new Observer() {
            @Override
            public void onChanged(Object state) {
                Integer status = (Integer) state;

                if (status != null && status == 1) {
                    runOnlineTask();
                } else if (status != null && status == 2) {
                    LoginManager.getInstance().logOut();

                    AccountManager mAccountManager = AccountManager.get(getApplicationContext());
                    Account[] avilableAccounts = mAccountManager.getAccountsByType(getResources().getString(R.string.account_type));

                    for (int i = 0; i < avilableAccounts.length; i++) {
                        mAccountManager.removeAccount(avilableAccounts[i], null, null);
                    }
                    finish();
                }

            }

        });

        // onSaveInstanceState copies extras into the saved state, so the saved bundle itself is
        // reused when it has a token.
        if (savedInstanceState != null && savedInstanceState.containsKey("token"))
            extras = savedInstanceState;

        setContentView(R.layout.activity_login);

        AccountManager mAccountManager = AccountManager.get(this);

        Account[] avilableAccounts = mAccountManager.getAccountsByType(getResources().getString(R.string.account_type));
        if (avilableAccounts.length > 0) {
             token = mAccountManager.getUserData(avilableAccounts[0], "token");
        }




        // With a stored token, My cards is started carrying it. This instance still finishes its
        // own setup.
        if (avilableAccounts.length > 0 && token != null){

            Intent intent = new Intent(this, MycardsActivity.class);
            intent.putExtra("token",token );
            startActivity(intent);

        }


        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up by tag first, so a recreated activity reuses the one already
        // added instead of adding another.
        taskFragment = (TaskFragment) fragmentManager.findFragmentByTag("task");
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            fragmentManager.beginTransaction().add(taskFragment, "task").commit();
        }



        usernameInput = findViewById(R.id.login_input_username);
        passwordInput = findViewById(R.id.login_input_password);
        loginButton = findViewById(R.id.login_button_login);
        forgotButton = findViewById(R.id.login_button_forgot);
        forgotButton.setEnabled(true);

        loginActivity = this;
        context = this;

        View oneButton = findViewById(R.id.one_button);
        oneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent in = new Intent(context, OneActivity.class);

                startActivityForResult(in, 300);

            }
        });



        // Keeps the login button enabled only while both fields are non-empty; for user "a" and an
        // empty password it stays off.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) { // NOP
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                if (usernameInput.length() > 0 && passwordInput.length() > 0)
                    loginButton.setEnabled(true);
                else
                    loginButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) { // NOP
            }
        };
        usernameInput.addTextChangedListener(textWatcher);
        // The touch listener drives the show and hide password icon in onTouch.
        passwordInput.setOnTouchListener(this);
        passwordInput.addTextChangedListener(textWatcher);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin(LoginActivity.this);
            }
        });

        passwordInput.setOnEditorActionListener(doneListener);

        // Clears both fields and disables login before opening the forgot-password screen; its
        // result returns as request 200.
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usernameInput.setText("");
                passwordInput.setText("");
                loginButton.setEnabled(false);

                Intent in = new Intent(context, ForgotPasswordActivity.class);

                startActivityForResult(in, 200);

            }
        });
        // Posted so it runs after onCreate returns; it toggles the soft keyboard and focuses the
        // username field, or the password field when a username arrives in the intent.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(passwordInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, 0);
                usernameInput.requestFocus();
            }
        };

        final Intent intent = getIntent();
        if (intent != null && intent.hasExtra("username")) {
            String username = intent.getStringExtra("username");
            usernameInput.setText(username);
            r = new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(passwordInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    passwordInput.requestFocus();
                }
            };
        }

        h.post(r);


    }

    @Override
    protected void onDestroy() {

        // The static dialog belongs to this activity's window, so it is closed before the activity
        // is destroyed.
        dismisProgress();
        super.onDestroy();
    }

    @Override
    public void onPreExecute() {
        createProgress();
    }

    @Override
    public void onProgressUpdate(Bundle progress) { // NOP
    }

    @Override
    public void onCancelled() { // NOP
    }

    @Override
    public void onAttatchAgain() {
        // A task reattaching after recreation brings the progress dialog back for the new
        // instance.
        createProgress();
    }

    @Override
    public void onAllFinished() { // NOP
    }

    /**
     * The result bundle carries "task", "status" and "msg"; a missing status reads as false and
     * goes to the failure branch.
     */
    @Override
    public void onPostExecute(Object result) {

        Bundle bundle = (Bundle) result;
        String task = bundle.getString("task");
        Boolean resultOK = bundle.getBoolean("status");
        String msg = bundle.getString("msg");

        // Re-enabled for every outcome, undoing the disable done in submitLogin.
        if (loginButton != null)
            loginButton.setEnabled(true);

        if (resultOK) {
            if (task.contentEquals("login")) {
                // The whole result becomes extras, so completeLogin reads the token, user and uid
                // the task put into it.
                extras = bundle;
                completeLogin();

            }
            else if(task.contentEquals("online")){

            }
            else if(task.contentEquals("onelogin")){
                extras = bundle;
                completeLogin();
            }

            else if(task.contentEquals("getcards")){
                openMycards(msg);
            }

        } else {

            // A failed onelogin opens ProfileActivity instead of an error; its URL comes back as
            // request 400.
            dismisProgress();
            if (task.contentEquals("onelogin")){
                // Four colon-separated fields, with accessToken third and an empty second field.
                String socialtoken = String.format("%s:%s:%s:%s", "oneid", "", accessToken, "118");
                Intent in = new Intent(this, ProfileActivity.class);
                in.putExtra("socialtoken",socialtoken );
                startActivityForResult(in, 400);
            }
            else {

                // Falls back to the network error text when the task gave no message.
                AppUtils.showErrorDialog(msg==null?getString(R.string.MSG_NETWORK_ERROR):msg,this);
                forgotButton.setEnabled(true);
            }


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports app activation to Facebook app events on every resume.
        AppEventsLogger.activateApp(getApplication(),getString(R.string.facebook_adid));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores token, uid and user in the saved state; onCreate restores them only when "token"
        // is present.
        if (extras != null)
            outState.putAll(extras);
        super.onSaveInstanceState(outState);
    }
    @Override
    public boolean onTouch (View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Drawable index 2 is the end icon; with a right edge of 1000 and an icon 60 wide, a
            // release at x 940 or more toggles visibility.
            if (event.getRawX() >= (passwordInput.getRight() - passwordInput.getCompoundDrawables()[2].getBounds().width())) {
                // Toggle password visibility when the end icon is tapped
                if (passwordInput.getTransformationMethod() == null) {
                    // A null transformation means the text is visible, so it is masked again and
                    // the icon updated.
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.ic_showpass_all, 0);
                    passwordInput.setTransformationMethod(new PasswordTransformationMethod());

                } else {
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.ic_hidepass, 0);
                    passwordInput.setTransformationMethod(null);
                }
            }
        }
        // Returning false lets the field handle the touch too, such as focus and cursor placement.
        return false;
    }
}
