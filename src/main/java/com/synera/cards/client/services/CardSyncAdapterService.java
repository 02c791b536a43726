package com.synera.cards.client.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.PhotoCardEdit;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.CardSyncer;

import qrcode.QrCodeGenerator;

import app.config.ApiConfig;

import badge.BadgeUtil;

public class CardSyncAdapterService extends Service {

	private static String currentSyncId;



	private SyncAdapterImpl adapter;

	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		Context context;

		public SyncAdapterImpl(Context context, boolean autoInitialize) {
			super(context, autoInitialize);
			this.context = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			Log.d("onPerformSync:Yo yo:", authority);
			if (!syncing && AppUtils.isConsentComplete(context)) {
				Log.d("onPerformSync:Yo yo2:", authority);
				syncing = true;

				performSync(context,  account);

				syncing = false;

			}

		}
	}

	public static void updateUnreadBadge(Context context) {
		int count = 0;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver
				.query(CardProvider.CARDS_URI, new String[] { "unread_feeds" },
						null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			count += cursor.getInt(0);
		}
		BadgeUtil.setBadgeCount(context, count);
	}

	public static String getCurrentSyncId() {
		return currentSyncId;
	}

	

	public static Boolean syncing = false;

	public static void performSync(Context context, Account account) {
		Log.d("mymy performsync", "yoyo");
		Intent i = new Intent();
		String token=CardApiClient.getAccountToken(context);
		if (token != null&& token.length()>5&&AppUtils.getNetworkType(context)!=-1) {
			CardApiClient client = new CardApiClient(context,
					ApiConfig.baseUrlWithoutSlash);
			boolean ret;
			client.syncPendingCardUpdates();
			if(AppUtils.isDebugShop(context)){
				ResultResponse debugCard=client.getCardByCustomId(AppUtils.getDebugAppId(context));
				if(debugCard.code==200){
					String cardId=debugCard.id;
					client.getSessionToken();
					client.getFeeds(cardId, 0, 1L, 1L);
					ret=true;
				}else{
					ret=false;
				}
			}
			
			else{
				
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(CardProvider.CARDS_URI, new String[]{ "card_id"}, "card_type <> 0", null, null);
			
			while(cursor!=null&&cursor.moveToNext()){
				String cardId=cursor.getString(cursor.getColumnIndex("card_id"));
				String cardIdEditing=PhotoCardEdit.getCurrentCardId();
				String cardIdHomeOpenning=CardHomeActivity.getCurrentCardId();
				// cards being edited or opened are skipped
				if(!(cardIdEditing!=null&&cardIdEditing.contentEquals(cardId))&&!(cardIdHomeOpenning!=null&&cardIdHomeOpenning.contentEquals(cardId))){
					Log.d("mymy syncphotocard",cardId);
					currentSyncId=cardId;
					CardSyncer syncer=new CardSyncer(context, ApiConfig.baseUrl, cardId);
					syncer.syncCard();
					currentSyncId=null;
				}
			}
			ret = client.syncCards();
			}
			if (ret) {
				client.syncStoreCategories();
				String[] userInfo = QrCodeGenerator.getUserInfo(context);
				if (!(userInfo != null && userInfo.length > 0 && userInfo[0] != null)) {
					Bundle userData = client.getUid();
					if (userData.getBoolean("status")) {
						AccountManager.get(context).setUserData(account, "uid",
								userData.getString("uid"));
					}

				}
				
				AppUtils.savePreferenceLong(context, "lastsync",
						System.currentTimeMillis());
			}
			updateUnreadBadge(context);
			AppUtils.broadcastAction(context, "com.synera.cards.client.category.DATA_UPDATED");
			i.addCategory(context.getString(R.string.account_authority));
			i.setAction("com.synera.cards.client.DATA_UPDATED");
		} else {
			i.setAction("com.synera.cards.client.category.DATA_UPDATE_FAIL");
		}
		context.sendBroadcast(i);
	}
	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		if (adapter == null) {
			adapter = new SyncAdapterImpl(this, true);
		}

		ret = adapter.getSyncAdapterBinder();
		return ret;
	}
}
