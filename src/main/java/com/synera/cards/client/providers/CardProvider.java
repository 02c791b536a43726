package com.synera.cards.client.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import app.cards.CardDatabase;

import java.util.ArrayList;

public class CardProvider extends ContentProvider {

	private ContentResolver resolver;

	private CardDatabase dbHelper;

	private UriMatcher uriMatcher;

	public static final Uri CARDS_URI = Uri
			.parse("content://com.synera.cards.yaowarat/cards");

	public static final Uri CATEGORIES_URI = Uri
			.parse("content://com.synera.cards.yaowarat/categories");
	public static final Uri CARDS_ONLINE_URI = Uri
			.parse("content://com.synera.cards.yaowarat/cardsonline");

	public static final Uri FEEDS_URI = Uri
			.parse("content://com.synera.cards.yaowarat/feeds");

	public static final Uri FEEDS_JOIN_URI = Uri
			.parse("content://com.synera.cards.yaowarat/feedsjoin");

	public static final Uri IMAGES_URI = Uri
			.parse("content://com.synera.cards.yaowarat/images_real");

	public static final Uri TMP_IMAGES_URI = Uri
			.parse("content://com.synera.cards.yaowarat/image_tmp");

	public static final Uri NEWS_URI = Uri
			.parse("content://com.synera.cards.yaowarat/news");

	public static final Uri MSGS_URI = Uri
			.parse("content://com.synera.cards.yaowarat/msgs");
	public static final Uri COMMENT_FEEDS_URI = Uri
			.parse("content://com.synera.cards.yaowarat/commentfeeds");
	public static final Uri COUPON_FEEDS_URI = Uri
			.parse("content://com.synera.cards.yaowarat/couponfeeds");
	public static final Uri VALID_COUPON_FEEDS_URI = Uri
			.parse("content://com.synera.cards.yaowarat/couponfeeds_valid");
	public static final Uri INVALID_COUPON_FEEDS_URI = Uri
			.parse("content://com.synera.cards.yaowarat/couponfeeds_invalid");
	public static final Uri POST_COMMENT_URI = Uri
			.parse("content://com.synera.cards.yaowarat/postcomment");

	private Context context;

	static final int CARD = 1;

	static final int CARD_ID = 2;

	static final int CATEGORY = 3;

	static final int CATEGORY_ID = 4;

	static final int CARDS_ONLINE = 5;

	static final int CARD_ONLINE_ID = 6;
	static final int FEEDS = 7;

	static final int FEED_ID = 8;
	
	static final int FEEDS_JOIN = 23;

	static final int FEEDS_JOIN_ID = 24;


	static final int IMAGE = 9;

	static final int IMAGE_ID = 10;

	static final int TMP_IMAGE = 11;

	static final int TMP_IMAGE_ID = 12;

	static final int NEWS = 13;

	static final int NEWS_ID = 14;

	static final int MSGS = 15;

	static final int MSG_ID = 16;

	static final int COMMENT_FEEDS = 17;

	static final int COMMENT_FEED_ID = 18;

	static final int COUPON_FEEDS = 19;

	static final int COUPON_FEED_ID = 20;

	static final int COMMENT_FEED = 21;

	static final int COMMENT_FEED_DETAIL_ID = 22;
	
	static final int VALID_COUPON_FEEDS = 25;

	static final int VALID_COUPON_FEED_ID = 26;
	
	static final int INVALID_COUPON_FEEDS = 27;

	static final int INVALID_COUPON_FEED_ID = 28;

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		int numOperations = operations.size();
		ContentProviderResult[] results = new ContentProviderResult[numOperations];
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
		} catch (OperationApplicationException e) {
			Log.d("error", "batch failed: " + e.getLocalizedMessage());
			throw e;
		} finally {
			db.endTransaction();
		}
		return results;
	}

	private String getTableName(Uri uri) {
		String tables = "card";
		switch (uriMatcher.match(uri)) {
		case CARDS_ONLINE:
		case CARD_ONLINE_ID:
			tables = "cards_online";
			break;
		case CATEGORY:
		case CATEGORY_ID:
			tables = "categories";
			break;
		case FEEDS:
		case FEED_ID:
			tables = "feeds";
			break;
		case NEWS:
		case NEWS_ID:
			tables = "news";
			break;
		case IMAGE_ID:
		case IMAGE:
			tables = "image";
			break;
		case TMP_IMAGE:
		case TMP_IMAGE_ID:
			tables = "tmp_image";
			break;
		case MSGS:
		case MSG_ID:
			tables = "cards_msg";
			break;
		case COMMENT_FEEDS:
		case COMMENT_FEED_ID:
			tables = "feedscomment";
			break;
		case COMMENT_FEED:
		case COMMENT_FEED_DETAIL_ID:
			tables = "comment_feed";
			break;
		case COUPON_FEEDS:
		case COUPON_FEED_ID:
			tables = "feedscoupon";
			break;
		case FEEDS_JOIN:
		case FEEDS_JOIN_ID:
			tables="feeds INNER JOIN card on feeds.card_id=card.card_id ";
			break;
		case VALID_COUPON_FEEDS:
		case VALID_COUPON_FEED_ID:
			tables = "feedscoupon_valid";
			break;
		case INVALID_COUPON_FEEDS:
		case INVALID_COUPON_FEED_ID:
			tables = "feedscoupon_invalid";
			break;
		}
		return tables;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String tables = getTableName(uri);
		count = db.delete(tables, selection, selectionArgs);
		resolver.notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return getTableName(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long row;
		String tables = getTableName(uri);
		row = db.insertWithOnConflict(tables, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (row != -1)
			resolver.notifyChange(uri, null);
		return row != -1 ? ContentUris.withAppendedId(uri, row) : null;

	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		this.context = context;
		ContentResolver resolver = context.getContentResolver();
		this.resolver = resolver;
		dbHelper = CardDatabase.getInstance(context);

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.synera.cards.yaowarat", "cards", CARD);
		uriMatcher.addURI("com.synera.cards.yaowarat", "cards/#", CARD_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "categories", CATEGORY);
		uriMatcher.addURI("com.synera.cards.yaowarat", "categories/#",
				CATEGORY_ID);
		uriMatcher
				.addURI("com.synera.cards.yaowarat", "cardsonline", CARDS_ONLINE);
		uriMatcher.addURI("com.synera.cards.yaowarat", "cardsonline/#",
				CARD_ONLINE_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "commentfeeds",
				COMMENT_FEEDS);
		uriMatcher.addURI("com.synera.cards.yaowarat", "commentfeeds/#",
				COMMENT_FEED_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "couponfeeds",
				COUPON_FEEDS);
		uriMatcher.addURI("com.synera.cards.yaowarat", "couponfeeds/#",
				COUPON_FEED_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "feeds", FEEDS);
		uriMatcher.addURI("com.synera.cards.yaowarat", "feeds/#", FEED_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "feedsjoin", FEEDS_JOIN);
		uriMatcher.addURI("com.synera.cards.yaowarat", "feedsjoin/#", FEEDS_JOIN_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "images_real", IMAGE);
		uriMatcher.addURI("com.synera.cards.yaowarat", "images_real/#", IMAGE_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "image_tmp", TMP_IMAGE);
		uriMatcher.addURI("com.synera.cards.yaowarat", "image_tmp/#",
				TMP_IMAGE_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "news", NEWS);
		uriMatcher.addURI("com.synera.cards.yaowarat", "news/#", NEWS_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "msgs", MSGS);
		uriMatcher.addURI("com.synera.cards.yaowarat", "msgs/#", MSG_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "postcomment",
				COMMENT_FEED);
		uriMatcher.addURI("com.synera.cards.yaowarat", "postcomment/#",
				COMMENT_FEED_DETAIL_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "couponfeeds_valid",
				VALID_COUPON_FEEDS);
		uriMatcher.addURI("com.synera.cards.yaowarat", "couponfeeds_valid/#",
				VALID_COUPON_FEED_ID);
		uriMatcher.addURI("com.synera.cards.yaowarat", "couponfeeds_invalid",
				INVALID_COUPON_FEEDS);
		uriMatcher.addURI("com.synera.cards.yaowarat", "couponfeeds_invalid/#",
				INVALID_COUPON_FEED_ID);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		String tables = getTableName(uri);
		sqlBuilder.setTables(tables);
		sqlBuilder.setStrict(true);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = sqlBuilder.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int r = db.update(getTableName(uri), values, selection, selectionArgs);
		// changes made inside a transaction are not notified here
		if (!db.inTransaction() && !db.isDbLockedByCurrentThread() && r > 0) {
			Log.d("mymy content provider update data", uri.getPath());
			resolver.notifyChange(uri, null);
		}
		return r;
	}
}
