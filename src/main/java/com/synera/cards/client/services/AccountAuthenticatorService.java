package com.synera.cards.client.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.synera.cards.client.LoginActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.CardApiClient;

import app.config.ApiConfig;

import java.io.File;

import badge.BadgeUtil;

public class AccountAuthenticatorService extends Service {

	private static class AuthenticatorImpl extends AbstractAccountAuthenticator {

		private final Context context;

		public AuthenticatorImpl(Context context) {
			super(context);
			Log.d("mmaccount", "startImpl");
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response,
				String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			Log.d("mmaccount", "add");

			AccountManager accountManager = AccountManager.get(context);

			Account[] accounts = accountManager
					.getAccountsByType(context.getString(R.string.account_type));
			// only one account is allowed
			if (accounts.length > 0) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								context,
								context.getString(R.string.MSG_ADD_OTHER_ACCOUNT_ERROR),
								Toast.LENGTH_SHORT).show();
					}
				});
				return null;
			}
			Bundle result = new Bundle();

			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
					response);

			result.putParcelable("intent", intent);
			return result;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response,
				Account account, Bundle options) {
			Log.i("mmaccount", "confirmCredentials");
			return null;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response,
				String accountType) {
			Log.i("mmaccount", "editProperties");
			return null;
		}

		@Override
		public Bundle getAccountRemovalAllowed(
				AccountAuthenticatorResponse response, Account account)
				throws NetworkErrorException {
			Bundle b = super.getAccountRemovalAllowed(response, account);
			Log.d("mmaccount", "remove");

			if (b != null && b.containsKey(AccountManager.KEY_BOOLEAN_RESULT)
					&& !b.containsKey(AccountManager.KEY_INTENT)) {
				final boolean allowed = b
						.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
				Log.d("mmaccount", "remove0" + allowed);

				if (allowed) {
					Log.d("mmaccount", "remove1");

					ContentResolver resolver = context.getContentResolver();
					resolver.delete(CardProvider.CARDS_URI, null, null);
					resolver.delete(CardProvider.TMP_IMAGES_URI, null, null);
					resolver.delete(CardProvider.IMAGES_URI, null, null);
					resolver.delete(CardProvider.NEWS_URI, null, null);
					resolver.delete(CardProvider.CATEGORIES_URI, null, null);
					resolver.delete(CardProvider.CARDS_ONLINE_URI, null, null);
					resolver.delete(CardProvider.TMP_IMAGES_URI, null, null);
					resolver.delete(CardProvider.FEEDS_URI, null, null);
					resolver.delete(CardProvider.MSGS_URI, null, null);
					resolver.delete(CardProvider.FEEDS_URI, null, null);
					resolver.delete(CardProvider.COMMENT_FEEDS_URI, null, null);
					resolver.delete(CardProvider.COUPON_FEEDS_URI, null, null);

					File mediaDir = context.getExternalFilesDir("offlineMap");
					if (mediaDir != null && mediaDir.exists() && mediaDir.isDirectory()) {
						for (File f : mediaDir.listFiles()) {
							f.delete();
						}
					}
					CardApiClient client = new CardApiClient(context,
							ApiConfig.baseUrlWithoutSlash);
					Log.d("mmaccount", "remove2");

					if (client.logout()) {
						AppUtils.setToken(context, null);
					}
					AppUtils.logout();
					BadgeUtil.setBadgeCount(context, 0);
					((NotificationManager) context
							.getSystemService(Service.NOTIFICATION_SERVICE))
							.cancel(1);
					Intent intent = new Intent();
					intent.setAction("com.synera.cards.client.LOGOUT");
					AppUtils.broadcastAction(context,
							"com.synera.cards.client.LOGOUT");
					intent.addCategory(context
							.getString(R.string.account_authority));
					context.sendBroadcast(intent);
					AppUtils.setShouldRenewFcm(context, true);
					if (!GcmRegisterServiceForground.isRunning()) {
						intent = new Intent(context,
								GcmRegisterServiceForground.class);
						context.startService(intent);
					}

				}
			}
			return b;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options) {
			Log.i("mmaccount", "getAuthToken");
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			Log.i("mmaccount", "getAuthTokenLabel");
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response,
				Account account, String[] features) {
			Log.i("mmaccount", "hasFeatures: " + features);
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options) {
			Log.i("mmaccount", "updateCredentials");
			return null;
		}
	}

	private static AuthenticatorImpl authenticator = null;

	public AccountAuthenticatorService() {
		Log.d("mmaccount", "service create class");
	}

	private static final Handler mainHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("mmaccount", "service bind");
		IBinder ret = null;

		if (intent.getAction().equals(
				android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
			Log.d("mmaccount", "service getauth");
			if (authenticator == null)
				authenticator = new AuthenticatorImpl(getApplicationContext());
			ret = authenticator.getIBinder();
		}

		return ret;
	}
}
