/*
 * Serves as the sign-in entry screen: it offers email sign-in, registration and Facebook login,
 * turns a successful login into an account of the app's account type in AccountManager, and then
 * opens either a single card's web view or the card list. Facebook login runs through a Graph
 * profile request and a task run by the task fragment, and onPostExecute dispatches task results
 * by their "task" name. A failed social login sends the user to ProfileActivity, whose returned
 * URL is parsed into pendingLoginBundle before registerAccount creates the account. Results of
 * started activities return through onActivityResult, keyed by request code.
 */
package com.synera.cards.client;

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
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.synera.cards.client.models.ConsentViewmodel;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmRegisterServiceForground;
import com.synera.cards.client.view.AccountAuthenticatorActivity;
import com.synera.cards.yaowarat.R;

import org.json.JSONObject;

import badge.BadgeUtil;
import app.feed.TaskFragment;
import listeners.ProgressListener;
import session.SessionManager;
import app.task.BaseBundleTask;
import app.task.GetCardsTask;
import app.task.LoadCardTask;
import app.cards.AppUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;

/**
 * Acts as its own listener for the upgrade dialog, background task callbacks, card loading and the
 * progress dialog, so all of these report back into the shared fields below.
 */
public class WelcomeActivity extends AccountAuthenticatorActivity implements DialogInterface.OnClickListener, BaseBundleTask.TaskCallback, LoadCardTask.CardListener, ProgressListener {

	/**
	 * Hands this screen to FacebookProfileCallback, which signs in with the Facebook profile.
	 */
	static class WelcomeFragmentHolder {
		final WelcomeActivity welcomeActivity;

		WelcomeFragmentHolder(WelcomeActivity welcomeActivity) {
			this.welcomeActivity = welcomeActivity;
		}
	}

	/**
	 * Set to this at the very start of onCreate and used for intents, preferences and AppUtils
	 * calls throughout.
	 */
	Context context;
	/**
	 * Passed to LoadCardTask.execute in onPostExecute; the other call sites pass a literal 0.
	 */
	private static final int ZERO = 0;

	private ConsentViewmodel consentViewModel;

	/**
	 * Same object as this, assigned in onCreate; the sign-in click listener uses it to build the
	 * shared-element transition and start LoginActivity.
	 */
	WelcomeActivity self;

	private CallbackManager callbackManager;
	private SessionManager sessionManager;
	/**
	 * Holds token, uid and user for registerAccount, which does nothing while this is null. It is
	 * filled by a successful "loginfacebook" result or by parsing the URL returned from
	 * ProfileActivity.
	 */
	private Bundle pendingLoginBundle;

	/**
	 * Kept in the fragment manager under the tag "task"; ensureTaskFragment finds or adds it, and
	 * the background tasks here run through its executeTask.
	 */
	TaskFragment taskFragment;

	/**
	 * Filled by the Facebook login callbacks and read again in onPostExecute when the social login
	 * task fails, to build the socialtoken for ProfileActivity.
	 */
	String facebookAccessToken = null;
	String facebookEmail = null;
	String facebookUid = null;
	/**
	 * Created and registered in onResume only while null, so repeated resumes never register it
	 * twice; onDestroy unregisters it and clears the field.
	 */
	BroadcastReceiver finishReceiver;
	private View bottomBar;

	/**
	 * Reads the "upgrade" flag from the default shared preferences, false when the key is absent.
	 */
	public boolean isUpgradeRequired() {
		Bundle extras = getIntent().getExtras();
		Uri data = getIntent().getData();
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("upgrade", false);
	}

	/**
	 * The OK button is wired to this activity, so pressing it runs onClick below.
	 */
	public void showUpgradeDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.alert_upgrade_version));
		alertDialog.setMessage(getString(R.string.alert_upgrade_version_message));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
		alertDialog.show();
	}

	/**
	 * Wires the email sign-in, registration and Facebook buttons; it needs callbackManager from
	 * onCreate, because the Facebook button registers its callback against it.
	 */
	public void setupButtons() {
		Button buttonActivitySignin = findViewById(R.id.welcome_button_signin);
		buttonActivitySignin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this.context, LoginActivity.class);

				View totop = findViewById(R.id.bottombar);
				View bottombar = findViewById(R.id.welcome_button_signin);
				View img = findViewById(R.id.img_login_bg);
				// The bottom bar is paired with the transition name "inputbox" so the
				// shared-element animation can carry it into LoginActivity.
				Pair pair = Pair.create(totop, "inputbox");
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(self, pair);
				// Request code 1: onActivityResult finishes this screen when LoginActivity returns
				// result code 1.
				ActivityCompat.startActivityForResult(self, intent, 1, options.toBundle());
			}
		});
		final Button buttonActivityNewaccount = findViewById(R.id.welcome_button_newaccount);
		buttonActivityNewaccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RegisterActivity.class);
				// Request code 200: onActivityResult reads token, user, uid and msg from the
				// returned extras to create the account.
				startActivityForResult(intent, 200);
			}
		});
		LoginButton loginButton = findViewById(R.id.authButton);
		loginButton.setPermissions("public_profile", "email");

		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				final LoginResult loginResult1 = loginResult;
				// Kept so a failed social login can still put the raw access token into the
				// socialtoken string built in onPostExecute.
				facebookAccessToken = loginResult.getAccessToken().getToken();
				//get profile from facebook
				AccessToken accessToken = loginResult.getAccessToken();
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,email");
				// Asks the Graph API for the current user's id, name and email; the completion
				// callback then starts the social login task with those values.
				GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject me, GraphResponse response) {
						// A null profile ends the flow here without any message or dialog.
						if (me != null) {
							Bundle args = new Bundle();
							facebookEmail = me.optString("email");
							facebookUid = me.optString("id");
							String name = me.optString("name");
							args.putString("uid", facebookUid);
							args.putString("name", name);
							args.putString("socialtype", "fb");
							args.putString("socialtoken", loginResult1.getAccessToken().getToken());
							args.putString("uid", facebookUid);
							args.putString("appid", WelcomeActivity.this.getString(R.string.app_id));
							args.putString("email", me.optString("email"));
							// The task fragment may not exist yet when this asynchronous callback
							// fires, so it is found or created first.
							if (taskFragment == null) {
								ensureTaskFragment();
							}
							taskFragment.executeTask(args, new LoginSocialTask(WelcomeActivity.this));
						}
					}
				});
				request.setParameters(parameters);
				request.executeAsync();

			}

			// Cancelled and failed Facebook logins leave the screen as it is, with no feedback.
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so context is already usable during creation.
		context = this;

		super.onCreate(savedInstanceState);

		consentViewModel = new ConsentViewmodel();
		// The observer reacts to integer codes: 1 turns on automatic sync for every account of the
		// app's type and moves on to cards, 2 signs out of Facebook, removes every such account
		// and closes the screen; null and other values are ignored.
		consentViewModel.setModeLogin();
		consentViewModel.getResponse().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer code) {
				if (code != null && code == 1) {
					AccountManager accountManager = AccountManager.get(getApplicationContext());
					Account[] accounts = accountManager.getAccountsByType(getResources().getString(R.string.account_type));
					for (int i = 0; i < accounts.length; i++) {
						ContentResolver.setSyncAutomatically(accounts[i], getResources().getString(R.string.account_type), true);
					}
					startGcmService();
					// Opens the web view directly when the stored card id is present in both card
					// tables; otherwise LoadCardTask loads the card for the debug app id.
					if (hasLocalCards()) {
						openWebActivity();
					} else {
						LoadCardTask loadCardTask = new LoadCardTask(context, AppUtils.getDebugAppId(
								getApplicationContext()), true, "normal");
						loadCardTask.execute(0);
					}
				} else if (code != null && code == 2) {
					LoginManager.getInstance().logOut();
					AccountManager accountManager = AccountManager.get(getApplicationContext());
					Account[] accounts = accountManager.getAccountsByType(getResources().getString(R.string.account_type));
					for (int i = 0; i < accounts.length; i++) {
						accountManager.removeAccount(accounts[i], null, null);
					}
					finish();
				}
			}
		});

		// links passed in the launch intent are opened in a viewer instead
		final Intent intent = getIntent();
		// A non-empty url extra wins over a link extra; either is opened with ACTION_VIEW and this
		// screen finishes. finish() does not return, so the layout and listeners below are still
		// set up.
		if (intent != null) {
			String url = intent.getStringExtra("url");
			String shareLink = intent.getStringExtra("link");

			Intent i = new Intent(Intent.ACTION_VIEW);

			if (url != null && !url.isEmpty()) {
				i.setData(Uri.parse(url));
				startActivity(i);
				finish();

			} else if (shareLink != null) {
				i.setData(Uri.parse(shareLink));
				startActivity(i);
				finish();
			}
		}
		// The screen starts with this pre-animation layout; playEntryTransition later applies the
		// constraints of activity_welcome to move into the final arrangement.
		setContentView(R.layout.activity_welcome_pre);

		self = this;

		// Must exist before onActivityResult, which forwards every result to it.
		callbackManager = CallbackManager.Factory.create();

		sessionManager = SessionManager.get(this);
		sessionManager.refresh();

		bottomBar = findViewById(R.id.bottombar);
		// The listener removes itself on its first call, so the entry transition is scheduled only
		// once, 100 ms after the bottom bar is first laid out.
		bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						bottomBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								playEntryTransition();
							}
						}, 100);
					}
				}
		);
		// Sizes the divider to the bottom system window inset: for an inset of 126 px the divider
		// becomes 10 by 126 px. The insets are passed on unchanged.
		ViewCompat.setOnApplyWindowInsetsListener(bottomBar, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
				int bottom = insets.getSystemWindowInsetBottom();
				insets.getStableInsetBottom();

				View divider = findViewById(R.id.divider);
				divider.setLayoutParams(new LinearLayout.LayoutParams(10, bottom));

				ViewCompat.onApplyWindowInsets(view, insets);
				return insets;
			}
		});


	}

	@Override
	public void onStart() {
		super.onStart();
		if (sessionManager != null) {
			// Refreshes the session on every start as well as once in onCreate.
			sessionManager.refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Checked on every resume, so the upgrade dialog reappears each time the screen returns
		// while the flag stays true.
		if (isUpgradeRequired()) {
			showUpgradeDialog();
		}

		AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("close_welcome");
		// Matches broadcasts with the "close_welcome" action whose categories, if any, are among
		// the filter's; receiving one finishes this screen. Registering as not exported keeps
		// other apps' broadcasts from reaching it.
		intentFilter.addCategory(getString(R.string.account_authority));
		if (finishReceiver == null) {
			finishReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
				}
			};
			ContextCompat.registerReceiver(this, finishReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first so the Facebook SDK can deliver its login result to the callback
		// registered in setupButtons.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1) {
			if (resultCode == 1) {
				finish();
			}
		} else if (requestCode == 200) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null && bundle.getString("token") != null) {
					// Consent is marked complete before the account is added, so it stays set even
					// if addAccountExplicitly fails.
					AppUtils.setConsentComplete(context, true);
					final String authtoken = bundle.getString("token");
					final String accountType = getString(R.string.account_type);
					final String account = bundle.getString("user");

					final String uid = bundle.getString("uid");

					Account userAccount = new Account(account, accountType);
					AccountManager accountManager = AccountManager.get(this);
					// addAccountExplicitly returns false when the account already exists or cannot
					// be added; then token and uid are not stored and startGcmService is not
					// called, but the version check and sync setup below still run.
					if (accountManager.addAccountExplicitly(userAccount, "", null)) {
						accountManager.setUserData(userAccount, "token", authtoken);
						accountManager.setUserData(userAccount, "uid", uid);

						Bundle results = new Bundle();
						results.putString(AccountManager.KEY_ACCOUNT_NAME, userAccount.name);
						results.putString(AccountManager.KEY_ACCOUNT_TYPE, userAccount.type);
						results.putString("callerUid", uid);
						results.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
						setAccountAuthenticatorResult(results);

						startGcmService();
					}
					Intent checkUpdateIntent = new Intent(this, CheckVersionService.class);
					startService(checkUpdateIntent);

					//enable sync
					enableSync(accountType, userAccount);
					String msg = bundle.getString("msg");
					// When AppUtils.isDebugShop is true the user goes to a single card's web view,
					// loading the card first if needed; otherwise the card list opens with the msg
					// extra.
					if (AppUtils.isDebugShop(this)) {
						if (hasLocalCards()) openWebActivity();
						else {
							LoadCardTask loadCardTask = new LoadCardTask(this, AppUtils.getDebugAppId(this), true, "normal");
							loadCardTask.execute(0);
						}
					} else openMyCards(msg);

				}
			}

		} else if (requestCode == 1007) {
			if (resultCode == RESULT_OK) {
				this.finish();
			} else {

				AppUtils.showErrorDialog("Login Fail", this);
			}
		} else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					String url = bundle.getString("url");
					try {
						url = URLDecoder.decode(url, "UTF-8");
						// path segments 5, 6 and 7 hold the token, the uid and the user name
						String[] s = url.split("/");
						String user = s[7];
						String token = s[5];
						String uid = s[6];
						// An existing bundle keeps its token and uid; only the user name from the
						// URL replaces the old one.
						if (pendingLoginBundle == null) {
							pendingLoginBundle = new Bundle();
							pendingLoginBundle.putString("token", token);
							pendingLoginBundle.putString("uid", uid);
						}
						pendingLoginBundle.putString("user", user);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs even when parsing failed; registerAccount returns at once if no bundle was
				// ever set.
				registerAccount();

			} else {
				// A cancelled or failed profile step also signs out of Facebook.
				AppUtils.showErrorDialog("Login Fail", this);
				LoginManager.getInstance().logOut();
			}
		}
	}

	/**
	 * Creates the device account from pendingLoginBundle, stores token and uid as user data and
	 * reports name, type and token through setAccountAuthenticatorResult, without the callerUid
	 * the request-200 path adds. Version check and sync setup run whether or not the account was
	 * new.
	 */
	private void registerAccount() {
		if (pendingLoginBundle == null) return;
		Bundle loginBundle = pendingLoginBundle;
		final String authtoken = loginBundle.getString("token");
		String uid = loginBundle.getString("uid");
		String account = loginBundle.getString("user");

		final String accountType = getString(R.string.account_type);
		Account userAccount = new Account(account, accountType);
		AccountManager accountManager = AccountManager.get(this);
		if (accountManager.addAccountExplicitly(userAccount, "", null)) {

			accountManager.setUserData(userAccount, "token", authtoken);
			accountManager.setUserData(userAccount, "uid", uid);

			Bundle results = new Bundle();
			results.putString(AccountManager.KEY_ACCOUNT_NAME, userAccount.name);
			results.putString(AccountManager.KEY_ACCOUNT_TYPE, userAccount.type);
			results.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
			setAccountAuthenticatorResult(results);

			startGcmService();
		}

		// A failure to start CheckVersionService is caught and printed, so enableSync still runs.
		try {
			Intent checkUpdateIntent = new Intent(this, CheckVersionService.class);
			startService(checkUpdateIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//enable sync
		enableSync(accountType, userAccount);
	}

	/**
	 * True only when the card id from AppUtils matches a card_id row in CARDS_URI and an _id row
	 * in CARDS_ONLINE_URI; a null id gives false. Both lookups use LIKE with the id as the
	 * pattern, so % or _ in an id act as wildcards.
	 */
	private boolean hasLocalCards() {
		boolean found = false;
		boolean offlineFound = false;
		String cardid = AppUtils.getCardId(context);
		if (cardid == null) return false;
		Cursor cursor = this.getContentResolver().query(CardProvider.CARDS_URI, new String[]{"card_id"}, "card_id like ?", new String[]{cardid}, null);
		if (cursor != null && cursor.getCount() > 0) {
			found = true;
		}
		cursor.close();
		cursor = this.getContentResolver().query(CardProvider.CARDS_ONLINE_URI, new String[]{"_id"}, "_id like ?", new String[]{cardid}, null);
		if (found && cursor != null && cursor.getCount() > 0) {
			offlineFound = true;
		}
		cursor.close();
		return offlineFound;
	}

	private void startGcmService() {
		// Skipped while GcmRegisterServiceForground.isRunning() returns true, so the service is
		// not started a second time.
		if (!GcmRegisterServiceForground.isRunning()) {
			Intent intent = new Intent(this, GcmRegisterServiceForground.class);

			startForegroundService(intent);
		}
	}

	/**
	 * Does nothing when AppUtils.isDebugShop is true; otherwise marks the account syncable, turns
	 * on automatic sync and adds a periodic sync with empty extras every 1000 seconds.
	 */
	private void enableSync(String accountType, Account account) {
		if (!AppUtils.isDebugShop(this)) {
			ContentResolver.setIsSyncable(account, accountType, 1);
			ContentResolver.setSyncAutomatically(account, accountType, true);
			ContentResolver.addPeriodicSync(account, accountType, new Bundle(), 1000L);
		}
	}

	/**
	 * With no account of the app's type it resets the badge and preferences and, if any card rows
	 * exist, wipes the card data, offline map files and Facebook session. With an account it uses
	 * the first one and, if that has a token, continues to consent, the card web view, a card sync
	 * or the card list.
	 */
	public void checkAccountState() {
		//check sign in
		AccountManager accountManager = AccountManager.get(context);
		String accountType = getResources().getString(R.string.account_type);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		if (accounts == null || accounts.length <= 0) {
			//remove badge
			BadgeUtil.setBadgeCount(context, 0);
			//remove preference
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.clear();
			editor.commit();

			//remove local cards
			ContentResolver cr = this.getContentResolver();
			boolean cardFound = false;
			Cursor cursor = cr.query(CardProvider.CARDS_URI, new String[]{"card_id"}, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cardFound = true;
			}
			if (cursor != null) cursor.close();
			// The tables, offline map files and Facebook session are cleared only when the cards
			// table has at least one row; otherwise only badge and preferences are reset.
			if (cardFound) {
				//remove preference
				SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor2 = sharedPref2.edit();
				editor2.clear();
				editor2.commit();
				//remove cards

				cr.delete(CardProvider.CARDS_URI, null, null);
				cr.delete(CardProvider.TMP_IMAGES_URI, null, null);
				//remove images
				cr.delete(CardProvider.IMAGES_URI, null, null);
				//remove news
				cr.delete(CardProvider.NEWS_URI, null, null);
				//remove categories
				cr.delete(CardProvider.CATEGORIES_URI, null, null);
				//remove online cards
				cr.delete(CardProvider.CARDS_ONLINE_URI, null, null);

				//remove temp images
				cr.delete(CardProvider.TMP_IMAGES_URI, null, null);
				cr.delete(CardProvider.FEEDS_URI, null, null);
				//remove msgs
				cr.delete(CardProvider.MSGS_URI, null, null);
				//remove feedmap
				cr.delete(CardProvider.FEEDS_URI, null, null);
				//remove comment feedmap
				cr.delete(CardProvider.COMMENT_FEEDS_URI, null, null);
				//remove coupon feedmap
				cr.delete(CardProvider.COUPON_FEEDS_URI, null, null);

				//remove offline map
				File storageDir = context.getExternalFilesDir("offlineMap");
				if (storageDir != null && storageDir.exists() && storageDir.isDirectory()) {
					File[] files = storageDir.listFiles();
					// Deletes only the directory's direct entries; File.delete cannot remove a
					// subdirectory that still holds files.
					for (File file : files) {
						file.delete();
					}
				}


				LoginManager.getInstance().logOut();

			}
		} else {
			// Only the first account is used; an account without a stored token skips everything
			// below.
			Account account = accounts[0];
			if (account != null) {
				String token = accountManager.getUserData(account, "token");
				if (token != null) {

					FirebaseInstanceId.getInstance().getToken();

					// In debug shop mode the method returns here, so the newsync branch runs only
					// otherwise; without completed consent it starts ConsentActivity instead of
					// opening cards.
					if (AppUtils.isDebugShop(this)) {
						if (AppUtils.isConsentComplete(this)) {
							ContentResolver.setSyncAutomatically(account, accountType, true);
							startGcmService();
							if (hasLocalCards()) openWebActivity();
							else {
								LoadCardTask loadCardTask = new LoadCardTask(this, AppUtils.getDebugAppId(this), true, "normal");
								loadCardTask.execute(0);
							}
						} else {
							Intent i = new Intent(this, ConsentActivity.class);
							startActivityForResult(i, 11201);
						}
						return;
					} else {
						ContentResolver.setSyncAutomatically(account, accountType, true);
						startGcmService();
					}

					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
					// A missing key counts as true, so GetCardsTask runs unless "newsync" was
					// explicitly stored as false.
					Boolean newSync = sharedPref.getBoolean("newsync", true);
					if (newSync) {
						Bundle args = new Bundle();
						args.putString("token", token);
						GetCardsTask task = new GetCardsTask(this.context, this);
						if (taskFragment == null) {
							this.ensureTaskFragment();
						}
						// Stays null when the fragment manager is already destroyed; the card task
						// is then skipped with no error.
						if (taskFragment != null) {
							taskFragment.executeTask(args, task);
						}
					} else {
						Intent intent = new Intent(this.context, MycardsActivity.class);
						intent.putExtra("token", token);
						this.context.startActivity(intent);
						finish();
					}
				}
			}
		}
	}

	/**
	 * Reuses a fragment already registered as "task", so the activity never adds a second one; a
	 * new fragment is added through an asynchronous commit.
	 */
	public void ensureTaskFragment() {
		FragmentManager fm = this.getSupportFragmentManager();
		taskFragment = (TaskFragment) fm.findFragmentByTag("task");
		if (taskFragment == null) {
			if (fm.isDestroyed()) {
			} else {
				taskFragment = new TaskFragment();
				fm.beginTransaction().add(taskFragment, "task").commit();
			}
		}
	}

	/**
	 * Opens the card list with the given value as its "token" extra, sets result code 1, closes
	 * the progress dialog and finishes.
	 */
	public void openMyCards(String token) {
		final Intent intent = new Intent(getApplicationContext(), MycardsActivity.class);
		intent.putExtra("token", token);
		startActivity(intent);
		setResult(1, null);
		this.dismisProgress();
		this.finish();
	}

	/**
	 * Runs for the upgrade dialog's OK button: opens the app's market details page, broadcasts the
	 * logout action and finishes.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//go to playstore
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		startActivity(i);
		//log out and finish this app
		AppUtils.broadcastAction(context, context.getResources().getString(R.string.action_logout));
		finish();
	}

	/**
	 * Only one dialog reference is kept; onPreExecute dismisses the old one before creating a new
	 * one.
	 */
	ProgressDialog progressDialog;

	@Override
	public void onCardError(String cardId, String description, ResultResponse response) {
		AppUtils.showErrorDialog(response.msg, this);
	}

	/**
	 * Dispatches on the bundle's "task" and "status": a successful "loginfacebook" creates the
	 * account then opens cards or consent, "online" and "getcards" open cards; a failed
	 * "loginfacebook" goes to ProfileActivity, any other failure shows msg or a network error. The
	 * dialog closes in every case.
	 */
	@Override
	public void onPostExecute(Object response) {

		Bundle bundle = (Bundle) response;
		String task = bundle.getString("task");
		boolean success = bundle.getBoolean("status");
		String msg = bundle.getString("msg");
		if (success) {
			if (task.contentEquals("loginfacebook")) {
				// The whole result bundle becomes pendingLoginBundle, so registerAccount reads
				// token, uid and user straight from it.
				pendingLoginBundle = bundle;
				registerAccount();
				if (AppUtils.isDebugShop(this)) {
					if (AppUtils.isConsentComplete(this)) {
						if (hasLocalCards()) openWebActivity();
						else {
							LoadCardTask loadCardTask = new LoadCardTask(this, AppUtils.getDebugAppId(this), true, "normal");
							loadCardTask.execute(ZERO);
						}
					} else {
						Intent i = new Intent(this, ConsentActivity.class);
						startActivityForResult(i, 11201);
					}
				} else {
					openMyCards(pendingLoginBundle.getString("token"));
				}
			} else if (task.contentEquals("online")) {
				if (AppUtils.isDebugShop(this)) {
					if (hasLocalCards()) openWebActivity();
					else {
						LoadCardTask loadCardTask = new LoadCardTask(this, AppUtils.getDebugAppId(this), true, "normal");
						loadCardTask.execute(ZERO);
					}
				} else {
					openMyCards(msg);
				}
			} else if (task.contentEquals("getcards")) {
				openMyCards(msg);
			}
		} else {
			if (task.contentEquals("loginfacebook")) {
				// Joins four parts with colons: uid 42, token abc and app id 7 give "fb:42:abc:7".
				// A field the Facebook callbacks never set appears as "null".
				String facebookToken = String.format("%s:%s:%s:%s", "fb", facebookUid, facebookAccessToken, getString(R.string.app_id));
				// The email extra is added only when facebookEmail is non-null; both branches use
				// request code 100, whose result onActivityResult parses into pendingLoginBundle.
				if (facebookEmail != null) {
					Intent intent = new Intent(this, ProfileActivity.class);
					intent.putExtra("socialtoken", facebookToken);
					intent.putExtra("email", facebookEmail);
					startActivityForResult(intent, 100);
				} else {
					Intent intent = new Intent(this, ProfileActivity.class);
					intent.putExtra("socialtoken", facebookToken);
					startActivityForResult(intent, 100);
				}
			} else if (msg == null) {
				AppUtils.showErrorDialog(getString(R.string.MSG_NETWORK_ERROR), this);
			} else AppUtils.showErrorDialog(msg, this);
		}
		this.dismisProgress();
	}

	/**
	 * Builds a non-cancelable indeterminate spinner; any exception while building or showing it is
	 * swallowed.
	 */
	@Override
	public void createProgress() {
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.login_progress));
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Closes any earlier dialog first, so a new task never leaves two dialogs on screen.
	 */
	@Override
	public void onPreExecute() {

		this.dismisProgress();
		createProgress();
	}

	@Override
	public void onProgressUpdate(Bundle paramArrayOfBundle) {

	}

	/**
	 * Any loaded card opens the web view, whatever its subscription flags or description.
	 */
	@Override
	public void onCardLoaded(String cardId, boolean subscribed, boolean self, String description, OnlineCard card) {
		openWebActivity();
	}

	public void openWebActivity() {
		// Removes every "OL" from the stored card id, so "OL1234" becomes "1234".
		String cardId = AppUtils.getCardId(context).replace("OL", "");

		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("extra.id", cardId);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void onCancelled() {

	}

	@Override
	public void onAttatchAgain() {

	}

	@Override
	public void onAllFinished() {
	}

	/**
	 * Null-safe; an IllegalArgumentException from dismiss is printed and any other exception is
	 * ignored.
	 */
	@Override
	public void dismisProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clones the constraints of activity_welcome and applies them to the R.id.merge layout inside
	 * a delayed ChangeBounds transition, so views move from their pre-layout positions over 250 ms
	 * on an anticipate-overshoot curve of tension 1, reporting to a WelcomeTransitionListener.
	 */
	private void playEntryTransition() {

		ConstraintSet initialSet = new ConstraintSet();

		ConstraintSet targetSet = new ConstraintSet();

		final ConstraintLayout layout = this.findViewById(R.id.merge);
		targetSet.clone(this, R.layout.activity_welcome);
		final Transition transition = new ChangeBounds();
		transition.setDuration(250);
		transition.setInterpolator(new AnticipateOvershootInterpolator(1.f));

		transition.addListener(new WelcomeTransitionListener(this));

		TransitionManager.beginDelayedTransition(layout, transition);
		targetSet.applyTo(layout);

	}
}
