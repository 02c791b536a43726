/*
 * Shows one feed post with its comment thread, and lets the user like and share the post, post a
 * comment with an optional image, and delete their own comments. setupFeed reads the post's
 * comments and its single feed row from the content provider, binds the header and the list, and
 * on its first run attaches the header and starts loader 1 (CardsSinceLoader) to fetch comments.
 * Any other loader id is built as a FeedCardsLoader that posts a comment. onLoadFinished, and
 * LikeTask's onPostExecute through the retained TaskFragment, both rerun setupFeed so the screen
 * rereads the provider. postId, cardId, the pending image (pendingImage or tempImagePath) and the
 * feed cursor shared with the like and share listeners tie these paths together.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import callbacks.PagingCallback;
import app.config.ApiConfig;
import app.feed.TaskFragment;
import loaders.CardsSinceLoader;
import loaders.FeedCardsLoader;
import qrcode.QrCodeGenerator;
import app.task.BaseBundleTask;
import app.task.LikeTask;
import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageFileLoader;
import app.cards.ImageLoader;
import utils.NameFormatter;

import java.io.File;
import java.util.Locale;

/**
 * Implements PagingCallback so the adapter can ask for older comments, LoaderCallbacks for the
 * fetch and send loaders, TaskCallback to hear when LikeTask finishes, and MultiChoiceModeListener
 * for the long-press delete mode.
 */
public class TestCommentActivity extends BaseAppActivity 
	implements PagingCallback, LoaderManager.LoaderCallbacks<Cursor>, BaseBundleTask.TaskCallback,
		AbsListView.MultiChoiceModeListener {

	/**
	 * Post id used as the feed_id selection argument for both the comment query and the feed-row
	 * query, and as the "pid" argument for every loader.
	 */
	String postId;
	private String cardId;
	private String cardName;
	private TaskFragment commentTask;
	private CommentAdapter commentAdapter;
	private ImageLoader imageLoader;
	/**
	 * Feed-row cursor for the post. setupFeed closes and replaces it on every run and hands the
	 * new one to the like and share listeners.
	 */
	private Cursor cursor;
	private ShareClickListener shareListener;
	private LikeClickListener likeListener;
	View headerView;
	ListView feedList;
	boolean needsRefresh = true;
	ImageButton sendButton;
	ImageButton addImageButton;
	EditText commentText;
	/**
	 * Image to attach to the next comment. onCreateLoader prefers pendingImage's file and falls
	 * back to tempImagePath, which onActivityResult sets when an image is picked.
	 */
	protected ImageFileLoader pendingImage = null;
	protected String tempImagePath = null;
	
	/**
	 * Set from the "showkeyarg" intent extra on a fresh start only, and cleared after the first
	 * successful load queues the keyboard runnable.
	 */
	boolean showKeyboard = false;
	
	private Uri imageUri = null;

	/**
	 * Binds comment rows, newest first. List positions count the header view as position 0, so
	 * list position p maps to cursor row p - 1 in every method here.
	 */
	class CommentAdapter extends CursorAdapter {

		private final LayoutInflater inflater;
		private final Context context;
		private NameFormatter dateFormatter;
		/**
		 * Row count at the last paging request. It keeps one list length from triggering more than
		 * one loadSince call.
		 */
		private int lastRequestedCount = 0;
		/**
		 * Maps each checked list position (header included) to that comment's _id, for use by
		 * deleteChecked.
		 */
		private SparseArray<String> checkedIds = new SparseArray<String>();
		private Locale locale;
		/**
		 * First element of the user info array. isOwnItem compares it with each row's uid.
		 */
		private String currentUid;
		private ContentResolver resolver;
		
		public CommentAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			dateFormatter = new NameFormatter();
			Configuration config = getResources().getConfiguration();
			locale = config.locale;
			currentUid = QrCodeGenerator.getUserInfo(context)[0];
			resolver = context.getContentResolver();
		}

		/**
		 * Returns false for a null or empty cursor and for position 0, which is the header.
		 * Otherwise it moves to row position - 1 and compares uids, so position 3 checks row 2.
		 */
		static boolean isOwnItem(CommentAdapter adapter, int position) {
			Cursor cursor = adapter.getCursor();
			if (cursor!=null) {
				if (cursor.getCount()>0 && position > 0) {
					cursor.moveToPosition(position - 1);
					String uid = cursor.getString(cursor.getColumnIndex("uid")); 
					return adapter.currentUid.contentEquals(uid);
				}
			}
			return false;
		}
		
		/**
		 * Callers invoke this only after isOwnItem returned true, which already ensured position >
		 * 0 and a non-empty cursor.
		 */
		public void checkItem(int position) {
			Cursor cursor = getCursor();
			cursor.moveToPosition(position - 1);
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			checkedIds.put(position, cursor.getString(cursor.getColumnIndex("_id")));
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long t = cursor.getLong(cursor.getColumnIndex("created"));
			if ( (cursor.getPosition() == getCount()-1) &&
					(lastRequestedCount != getCount()) ) {
				lastRequestedCount = getCount();
				((PagingCallback)this.context).loadSince(t);
			}
			ViewHolder holder = (ViewHolder)view.getTag();
			String url = cursor.getString(cursor.getColumnIndex("image"));
			// Image values of 8 characters or fewer count as absent. Both branches set visibility
			// because recycled rows would otherwise keep the previous row's state.
			if (url != null && url.length() > 8) {
				url = buildImageUrl(url);
				holder.imageView.setVisibility(View.VISIBLE);
				imageLoader.loadWithDrawable(url, holder.imageView, getResources().getDrawable(R.drawable.ic_cover_waiting),0,0);
			} else {
				holder.imageView.setVisibility(View.GONE);
			}
			holder.commentView.setText(
					Html.fromHtml(cursor.getString(cursor.getColumnIndex("comment")), 0).toString());
			holder.nameView.setText(dateFormatter.format(cursor.getString(cursor.getColumnIndex("name"))));
			holder.timeView.setText(AppUtils.formatDateTime(cursor.getInt(cursor.getColumnIndex("created")), locale));
		}

		/**
		 * Built once per row view in newView and stored as the view's tag, so bindView can skip
		 * repeated findViewById lookups.
		 */
		class ViewHolder {
			TextView nameView;
			TextView commentView;
			TextView timeView;
			ImageView imageView;
		}


		/**
		 * Checked comments are marked with mdelete = 1 instead of being removed. The requery
		 * filters on mdelete = 0, so they drop out of the list, and reloadComments then restarts
		 * loader 1 from 0.
		 */
		public void deleteChecked() {
			for(int i=0;i<checkedIds.size();i++) {
				int position = checkedIds.keyAt(i);
				String itemId = checkedIds.get(position);
				ContentValues values = new ContentValues();
				values.put("mdelete", 1);
				resolver.update(CardProvider.POST_COMMENT_URI, values, " _id like ?", new String[]{itemId});
			}
			// Cleared before the requery because the stored keys are list positions, and they no
			// longer match once rows disappear.
			checkedIds.clear();
			changeCursor(getContentResolver().query(CardProvider.POST_COMMENT_URI, 
					new String[] {"_id", "created", "comment", "name", "image", "uid"}, 
					  "feed_id like ? and mdelete = 0", new String[] {String.valueOf(postId)}, "created desc"));
			reloadComments(TestCommentActivity.this);
		}
		
		public void uncheckItem(int position) {
			checkedIds.remove(position);
		}

		/**
		 * Called from onDestroyActionMode, so each new selection mode starts empty.
		 */
		public void clearChecked() {
			checkedIds.clear();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
			View v = inflater.inflate(R.layout.item_post_comment, viewgroup, false);
			ViewHolder holder = new ViewHolder();
			holder.nameView = (TextView)v.findViewById(R.id.post_username);
			holder.commentView = (TextView)v.findViewById(R.id.post_comment);
			holder.timeView = (TextView)v.findViewById(R.id.post_comment_time);
			holder.imageView = (ImageView) v.findViewById(R.id.post_image);
			v.setTag(holder);
			return v;
		}
		
	}

	AppCompatActivity activity;
	

	/**
	 * Click handler for the header image. A link starting with "http" (this includes https) opens
	 * through ACTION_VIEW; anything else opens the full-screen viewer with the built image URL and
	 * cardId.
	 */
	class ImageClickListener implements View.OnClickListener {

		private String url;
		private String imageUrl;
		private Context context;

		public ImageClickListener(String url, String imageUrl, Context context) {
			this.url = url;
			this.imageUrl = imageUrl;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			if (url != null && url.startsWith("http")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			} else {
				Log.d("mymy imageurl2", imageUrl + ";");
				Intent intent = new Intent(context, ImageFullViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("cardurl", imageUrl);
				bundle.putString("cardid", cardId);
				intent.putExtras(bundle);
				startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
			}
		}
	}

	/**
	 * Reads the card's has_commentpost flag and returns true only when the first matching row
	 * holds 1. A null cursor or no matching row gives false. The result decides whether the
	 * comment button and the composer are shown.
	 */
	private boolean hasCommentPost(String cardId) {
		boolean commented = false; // default
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(CardProvider.CARDS_URI, 
				new String[] {"has_commentpost"}, "card_id LIKE ?", new String[] {cardId}, "card_id asc limit 1");
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				commented = (cursor.getInt(0) == 1);
			}
			cursor.close();
		}
		Log.d("mymy name", cardId + ";" + commented);
		return commented;
	}

	
	/**
	 * Requeries comments and the feed row for postId and fills a freshly inflated header. Only the
	 * first run, when shareListener is still null, starts loader 1 and swaps this header into the
	 * list. Later runs update the header already in the list only through headerButton and its
	 * title.
	 */
	private void setupFeed() {
		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;
		
		ContentResolver resolver = getContentResolver();
		Cursor commentCursor = resolver.query(CardProvider.POST_COMMENT_URI, 
				new String[] {"_id", "created", "comment", "name", "image", "uid"}, 
				  "feed_id like ? and mdelete = 0", new String[] {String.valueOf(postId)}, "created desc");
		// The first run creates the adapter with autoRequery. Later runs call changeCursor, which
		// closes the previous comment cursor.
		if (commentAdapter == null) {
			commentAdapter = new CommentAdapter(this, commentCursor, true);
		} else {
			commentAdapter.changeCursor(commentCursor);
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.header_comment_post, null);
		TextView detail = (TextView) headerView.findViewById(R.id.item_feed_detail);
		TextView date = (TextView) headerView.findViewById(R.id.item_feed_date);
		ImageView imageView = (ImageView) headerView.findViewById(R.id.item_feed_image);
		ImageView iconView = (ImageView) headerView.findViewById(R.id.item_feed_icon);
		Button likeButton = (Button)headerView.findViewById(R.id.feed_like_button);
		ImageButton shareButton = (ImageButton)headerView.findViewById(R.id.feed_share_button);
		Button commentButton = (Button) headerView.findViewById(R.id.feed_comment_button);
		Button headerButton = null;
		// this.headerView is the header currently attached to the list. The local headerView above
		// is the one just inflated.
		if (this.headerView != null) {
			headerButton = (Button) this.headerView.findViewById(R.id.feed_comment_button);
			if (cardName != null) {
				((TextView) this.headerView.findViewById(R.id.item_feed_title)).setText(cardName);
			}	
		}
		// Every "OL" is removed from cardId, so "OL123" yields baseUrl +
		// "client/getcardimg/123/icon".
		String iconUrl = ApiConfig.baseUrl + "client/getcardimg/" + cardId.replace("OL", "") + "/icon";
		ContentResolver contentResolver = getContentResolver();
		// The old feed cursor is closed before the requery, and the listeners are then pointed at
		// the new cursor so they don't read the closed one.
		if (cursor != null) {
			cursor.close();
		}
		cursor = contentResolver.query(CardProvider.FEEDS_URI, 
	    		new String[] {"mliked", "liked", "commented", "comment_count", "like_count", 
				 "detail", "created", "image_url", "link", "feed_id"},
	            "feed_id like ?",
	            new String[] { postId },
	            null);
		// true only when shareListener has not been created yet, meaning this is the first run. It
		// decides whether to start loader 1 and attach the header.
		boolean isLoading = true;
		if (shareListener != null) {
			shareListener.updateCursor(cursor);
			isLoading = false;
		} else {
			shareListener = new ShareClickListener(cursor, this);
		}
		if (likeListener!=null) {
			likeListener.setCursor(cursor);
		} else {
			likeListener = new LikeClickListener(cursor, likeButton);
		}

		likeButton.setOnClickListener(likeListener);
		shareButton.setOnClickListener(this.shareListener);
		// With no feed row, the header's fields keep their layout defaults and no click-time data
		// is bound.
		if (cursor.moveToFirst()) {
			String text = cursor.getString(cursor.getColumnIndex("detail"));
			detail.setText(text);
			int t = cursor.getInt(cursor.getColumnIndex("created"));
			date.setText(AppUtils.getRelativeTimeString(t, locale)); 
			String url = cursor.getString(cursor.getColumnIndex("image_url"));
			String link = cursor.getString(cursor.getColumnIndex("link"));
			boolean liked = (cursor.getInt(cursor.getColumnIndex("liked")) == 1);
			int mliked = cursor.getInt(cursor.getColumnIndex("mliked"));
			// mliked: 0 = follow the server value, 2 = liked locally
			boolean isLiked = ((mliked == 0) && liked) || (mliked == 2);
			boolean commented = (cursor.getInt(cursor.getColumnIndex("commented")) == 1);
			int likeCount = cursor.getInt(cursor.getColumnIndex("like_count"));
			int commentCount = cursor.getInt(cursor.getColumnIndex("comment_count"));
			if (isLiked) {
				Drawable likeDrawable = AppUtils.getTintedDrawable(getResources(), R.drawable.ic_like_cbutton);
				likeButton.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
				likeButton.setSelected(true);
			} else {
				Drawable likeDrawable = AppUtils.getTintedDrawable(getResources(), R.drawable.ic_like_gbutton);
				likeButton.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
				likeButton.setSelected(false);
			}
			
			// Cards without the comment-post flag hide the comment button. onCreate hides the
			// composer by the same test.
			if (!hasCommentPost(cardId)) {
				commentButton.setVisibility(View.GONE);
			}
			if (commented) {
				Drawable commentDrawable = AppUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_cbutton);
				commentButton.setCompoundDrawablesWithIntrinsicBounds(commentDrawable, null, null, null);
				commentButton.setSelected(true);
			} else {
				Drawable commentDrawable = AppUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_gbutton);
				commentButton.setCompoundDrawablesWithIntrinsicBounds(commentDrawable, null, null, null);
				commentButton.setSelected(false);				
			}
			if (headerButton !=null) {
				if (commented) {
					Drawable commentDrawable = AppUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_cbutton);
					headerButton.setCompoundDrawablesWithIntrinsicBounds(commentDrawable, null, null, null);
					headerButton.setSelected(true);
				} else {
					Drawable commentDrawable = AppUtils.getTintedDrawable(getResources(), R.drawable.ic_comment_gbutton);
					headerButton.setCompoundDrawablesWithIntrinsicBounds(commentDrawable, null, null, null);
					headerButton.setSelected(false);				
				}					
			}
			setLikeCount(likeButton, likeCount);
			setCommentCount(commentButton, commentCount);
			if (headerButton !=null) {
				setCommentCount(headerButton, commentCount);
			}
			Log.d("mymy imageurl0", url + ";");
			// The length test already excludes empty strings. Values of two characters or fewer
			// hide the image and remove its click handler.
			if (url != null && !url.isEmpty() && url.length()>2) {
				url = buildImageUrl(url);
				Log.d("mymy imageurl1", url + ";");
				imageLoader.loadWithDrawable(url, imageView, getResources().getDrawable(R.drawable.ic_cover_waiting),600, 600);
				imageView.setOnClickListener(new ImageClickListener(link , url, this));
			} else {
				imageView.setOnClickListener(null);
				imageView.setVisibility(View.GONE);
			}
			imageLoader.loadWithDrawable(iconUrl, iconView, getResources().getDrawable(R.drawable.app_comment_active), 0, 0);
		}
		
		if(isLoading) {
			Bundle bundle = new Bundle();
			bundle.putString("pid", postId);
			bundle.putLong("to", 0);
			// Loader 1 starts with to = 0. initLoader reuses an existing loader with this id
			// instead of starting a new fetch.
			getSupportLoaderManager().initLoader(1, bundle, this);

			if (this.headerView!=null) {
				// The previous header is removed before the new one is added, so the list never
				// shows two headers.
				feedList.removeHeaderView(this.headerView);
			}
			this.headerView = headerView;
			if (cardName != null) {
				((TextView) headerView.findViewById(R.id.item_feed_title)).setText(cardName);
			}	
			feedList.addHeaderView(headerView);
			feedList.setAdapter(commentAdapter);
			feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					CommentAdapter adapter = commentAdapter;
					Cursor cursor = adapter.getCursor();
					// Position 0 is the header, so moveToPosition(-1) fails and the click is
					// ignored. Other positions map to row position - 1.
					if (!cursor.moveToPosition(position - 1)) {
						return;
					}
					String url = cursor.getString(cursor.getColumnIndex("image"));
					String imgUrl = null;
					if (url != null && !url.isEmpty()) {
						imgUrl = buildImageUrl(url);
					}
					Log.d("mymy imageurl", imgUrl + ";");
					if (imgUrl != null && !imgUrl.isEmpty()) {
						Intent intent = new Intent(activity, ImageFullViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("cardurl",imgUrl);
						bundle.putString("cardid", cardId);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
			feedList.setSelection(0);
			// In MULTIPLE_MODAL mode a long press starts an ActionMode, and this activity receives
			// the check events.
			feedList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			feedList.setMultiChoiceModeListener(this);
		}
	}
	
	/**
	 * Toggles the like on the post's feed row right away. It updates the label and icon, writes
	 * the new count and mliked value to the provider, and sends LikeTask through the retained
	 * TaskFragment.
	 */
	class LikeClickListener implements View.OnClickListener {

		private Button likeButton;
		private Cursor cursor;
		
		public LikeClickListener(Cursor c, Button b) {
			cursor = c;
			likeButton = b;
		}
		
	    /**
	     * The task reports to the activity, whose onPostExecute reruns setupFeed to reread the
	     * row.
	     */
	    private void updateLike(String id, boolean isLike) {
	        Bundle args = new Bundle();
	        args.putString("card_id", cardId);
	        args.putString("feed_id", id);
	        args.putBoolean("like", isLike); 
	        LikeTask task = new LikeTask(activity, (BaseBundleTask.TaskCallback) activity);
	        commentTask.executeTask(args, task);
	    }
	    
	    public void setCursor(Cursor cursor) {
	    	this.cursor = cursor;
	    }
	    
		@Override
		public void onClick(View v) {
			Button pressedButton = (Button) v;
			if (cursor!=null) {
				cursor.moveToFirst();
				int likedValue = cursor.getInt(cursor.getColumnIndex("liked"));
				boolean liked = (likedValue == 1);
				int mliked = cursor.getInt(cursor.getColumnIndex("mliked"));
				boolean isLiked = ((mliked == 0) && liked) || (mliked == 2);
				int likeCount = cursor.getInt(cursor.getColumnIndex("like_count"));
				String cid = cursor.getString(cursor.getColumnIndex("feed_id"));
				ContentValues values = new ContentValues();
				// Unliking writes likeCount - 1 and sets mliked to the server's liked value. From
				// liked 1, mliked 0 it becomes mliked 1 (not liked). From liked 0, mliked 2 it
				// becomes mliked 0, which follows the server's 0.
				if (isLiked) {
					values.put("like_count", likeCount+1-2);
					likeCount = likeCount -1;
					values.put("mliked", likedValue);
					setLikeCount(likeButton, likeCount);
					Drawable likeDrawable = AppUtils.getTintedDrawable(getResources(), R.drawable.ic_like_gbutton);
					pressedButton.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
					pressedButton.setSelected(false);
					updateLike(cid, false);
				} else {
					values.put("like_count", likeCount+1);
					likeCount = likeCount + 1;
					// Liking writes likeCount + 1. With liked 0 the value becomes (0 + 2) % 3 = 2,
					// liked locally. With liked 1 and mliked 1 it becomes 0, which follows the
					// server's liked 1.
					values.put("mliked", (likedValue + 2) % 3);
					setLikeCount(likeButton, likeCount);
					Drawable likeDrawable = AppUtils.getTintedDrawable(getResources(), R.drawable.ic_like_cbutton);
					pressedButton.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
					pressedButton.setSelected(true);
					updateLike(cid, true);
				}
				// The listener's cursor is not requeried here. It sees these values once setupFeed
				// replaces it after the task finishes.
				getContentResolver().update(CardProvider.FEEDS_URI, values, "feed_id like ? ", new String[] {cid});
			}
		}
	}
	
	/**
	 * A count of zero or less gives an empty label. Otherwise the plural resource picks the form
	 * for count and formats count into it.
	 */
	private void setLikeCount(Button button, int count) {
		String label;
		if (count <= 0) {
			label = "";
		} else {
			Resources res = getResources();
			label = res.getQuantityString(R.plurals.like, count, count);
		}
		button.setText(label);
	}

	private void setCommentCount(Button button, int count) {
		String label;
		if (count <= 0) {
			label = "";
		} else {
			Resources res = getResources();
			label = res.getQuantityString(R.plurals.comment, count, count);
		}
		button.setText(label);
	}
	
	
	/**
	 * Shares baseUrl + "onlinecard/post/" + feed_id as text, with the post detail as the subject,
	 * and reports the share to the server on a separate thread.
	 */
	class ShareClickListener implements View.OnClickListener, Runnable {

		private Cursor cursor;
		private Activity activity;
		
		public ShareClickListener(Cursor cursor, Activity activity) {
			this.cursor = cursor;
			this.activity = activity;
		}
		
		public void updateCursor(Cursor cursor) {
			this.cursor = cursor;
		}
		
		@Override
		public void onClick(View v) {
			cursor.moveToFirst();
			String detail = cursor.getString(
					cursor.getColumnIndex("detail"));
			String cid = cursor.getString(cursor.getColumnIndex("feed_id"));
			String url = ApiConfig.baseUrl  +"onlinecard/post/"+cid;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, url);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, detail);
			(new Thread(this)).start();
			startActivity(shareIntent);
		}

		@Override
		public void run() {
			String cid = cursor.getString(
					cursor.getColumnIndex("feed_id"));
			CardApiClient client = new CardApiClient(activity, ApiConfig.baseUrlWithoutSlash);
	        client.updateFeed(cid, "share");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		final int[][] states = {
		        new int[] {android.R.attr.state_selected},
		        new int[] {-android.R.attr.state_selected}
		};

		final int[] colors = {
				ResourcesCompat.getColor(getResources(), R.color.main_color, null),
				Color.parseColor("#929292")
		};

		new ColorStateList(states, colors);
		setContentView(R.layout.activity_comment_post);
		setSupportActionBar((Toolbar) findViewById(R.id.mToolbar));
		// A fresh start reads pid and cardid from the intent and looks up the card's name, falling
		// back to an empty string when no row matches.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			postId = intent.getStringExtra("pid");
			cardId = intent.getStringExtra("cardid");
			Cursor cursor = getContentResolver().query(CardProvider.CARDS_URI,
					new String[] {"name"}, "card_id like ? ", new String[] {cardId}, null);
			if (cursor!=null && cursor.moveToNext()) {
				cardName = cursor.getString(0);
			} else {
				cardName = "";
			}
			if (cursor != null) {
				cursor.close();
			}
		} else {
			postId = savedInstanceState.getString("pid");
			cardId = savedInstanceState.getString("cardid");
			cardName = savedInstanceState.getString("cardname");
			String tempImageFile = savedInstanceState.getString("currentImageUri");
			if (tempImageFile != null ) {
				pendingImage = new ImageFileLoader(this, tempImageFile);
				addImageButton.setImageBitmap(pendingImage.loadBitmap());
			}
			// The key "currrentTempImage" is spelled the same way in onSaveInstanceState, so the
			// two must be changed together.
			tempImagePath = savedInstanceState.getString("currrentTempImage");
			if (tempImagePath!=null) {
				if (addImageButton == null) {
					addImageButton = (ImageButton) findViewById(R.id.msg_add_image);
				}
				if (addImageButton!=null) {
					Glide.with(this)
							.load(new File(tempImagePath))
							.into(addImageButton);
				}
			}
		}
		this.feedList = (ListView) findViewById(R.id.feedlist); 
		this.sendButton = (ImageButton) findViewById(R.id.msg_send_button);
		this.addImageButton = (ImageButton) findViewById(R.id.msg_add_image);
		this.commentText = (EditText) findViewById(R.id.msg_comment_text);
		// Send starts disabled. It is enabled below when a saved image path is restored, and in
		// onActivityResult when an image is picked.
		sendButton.setEnabled(false);
		commentText.addTextChangedListener(new CommentTextWatcher(this));
		// Cards without the comment-post flag hide the whole composer: send, add image and the
		// text field.
		if (!hasCommentPost(cardId)) { 
			sendButton.setVisibility(View.GONE);
			addImageButton.setVisibility(View.GONE);
			commentText.setVisibility(View.GONE);
		}
		
		if(savedInstanceState == null && getIntent() != null) {
			showKeyboard = getIntent().getBooleanExtra("showkeyarg", false);
		}
		if(savedInstanceState != null) {
			String tempImageFile = savedInstanceState.getString("currentImageUri");
			Log.d("mymy save cardhome uri:", String.valueOf(tempImageFile));
			if (tempImageFile != null ) {
				pendingImage = new ImageFileLoader(activity, tempImageFile);
				addImageButton.setImageBitmap(pendingImage.loadBitmap());
			}
			tempImagePath = savedInstanceState.getString("currrentTempImage");
			if (tempImagePath!=null) {
				sendButton.setEnabled(true);
				Glide.with(this)
						.load(new File(tempImagePath))
						.into(addImageButton);
			}
		} else {
			Log.d("mymy save cardhome save", "null");
		}

		// The TaskFragment is found by the tag "task", so an instance kept across recreation is
		// reused and a new one is added only when none exists.
		FragmentManager fm = getSupportFragmentManager();
		commentTask = (TaskFragment) fm.findFragmentByTag("task");
		if (commentTask == null) {
			commentTask = new TaskFragment();
			fm.beginTransaction().add(commentTask, "task").commit();
		}
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(cardName);
		if (this.headerView != null) {
			((TextView) this.headerView.findViewById(R.id.item_feed_title)).setText(cardName);
		}	
		imageLoader = ImageLoader.getInstance(this);
		setupFeed();
		addImageButton.setOnClickListener(new AddImageClickListener(this));
		sendButton.setOnClickListener(new SendClickListener(this));
	}
	
	/**
	 * Appends baseUrl, the account token and the device uuid, and inserts the screen density. For
	 * "img/post/a.jpg" at 480 dpi, the last path segment becomes "480/a.jpg", giving baseUrl +
	 * "img/post/480/a.jpg?token=T&uuid=U". For "x?time=5" the format gives "x?time=5?token=…", the
	 * second '?' becomes '&', and "?time=" becomes "/480/?time=", so the result is baseUrl +
	 * "x/480/?time=5&token=T&uuid=U".
	 */
	public String buildImageUrl(String url) {
		String api = ApiConfig.baseUrl + "%s?token=%s&uuid=%s";
		String token = CardApiClient.getAccountToken(this);
		String uuid = CardApiClient.getDeviceUuid(this);
		DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        int density = displaymetrics.densityDpi;


		// contains("post") matches anywhere in the string. split drops trailing empty segments, so
		// a trailing slash is lost before the join.
		if (url.contains("post")) {
			String[] subUrls = url.split("/");
			subUrls[subUrls.length-1] = density+"/"+subUrls[subUrls.length-1];
			url = TextUtils.join("/", subUrls);
		}

        String result = String.format(api, url, token, uuid);
        if (result.contains("?time=")) {
			result = result.replace("?token=", "&token=");
		}
		result = result.replace("?time=", "/"+density+"/?time=");

		return result;
	}

	/**
	 * Ids are saved only when postId is set. currentImageUri holds pendingImage.toString(), which
	 * onCreate passes back to the ImageFileLoader constructor, so that string has to identify the
	 * file.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		if (postId != null) {
			outState.putString("pid", postId);
			outState.putString("cardid", cardId);
			outState.putString("cardname", cardName);
		}
		
		if (pendingImage != null) {
			outState.putString("currentImageUri", pendingImage.toString());
		} else {
			outState.putString("currentImageUri", null);
		}
		
		if (tempImagePath != null) {
			outState.putString("currrentTempImage", tempImagePath);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onProgressUpdate(Bundle progress) {
	}

	@Override
	public void onCancelled() {
	}

	/**
	 * Called when LikeTask finishes. The result must be a Bundle or the cast throws. setupFeed
	 * then rereads the feed row so the header matches the provider.
	 */
	@Override
	public void onPostExecute(Object result) {
		Bundle status = (Bundle) result;
		status.getBoolean("status");
		setupFeed();
	}

	@Override
	public void onAllFinished() {
	}

	@Override
	public void onAttatchAgain() {
	}

	/**
	 * restartLoader drops loader 1's current state and fetches again from to = 0. deleteChecked
	 * uses it after marking rows deleted.
	 */
	static void reloadComments(TestCommentActivity cmtActivity) {
		Bundle bundle = new Bundle();
		bundle.putString("pid", cmtActivity.postId);
		bundle.putLong("to", 0);
		cmtActivity.getSupportLoaderManager().restartLoader(1, bundle, cmtActivity);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String postId = args.getString("pid");
		long to = args.getLong("to");
		if (id == 1) {
			return new CardsSinceLoader(this, postId, to);
		} else {
			sendButton.setEnabled(false);
			String msg = args.getString("msg");
			if (pendingImage == null) {
				if (tempImagePath == null) {
					return new FeedCardsLoader(this, postId, msg, null);
				} else {
					return new FeedCardsLoader(this, postId, msg, tempImagePath);
				}
			} else {
				String file = pendingImage.getFile();
				return new FeedCardsLoader(this, postId, msg, file);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor == null) {
			AppUtils.showErrorDialog(getResources().getString(R.string.MSG_NETWORK_ERROR), this);
			if (! sendButton.isEnabled()) {
				sendButton.setEnabled(true);
			}
			getSupportLoaderManager().destroyLoader(2);
		} else {
			int id = loader.getId();
			if (id == 2) {
				if (! sendButton.isEnabled()) {
					commentText.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(sendButton.getWindowToken(), 0);
					sendButton.setEnabled(false);
					addImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_holo_light));
					tempImagePath = null;
				}
			}
			// The delivered cursor is not bound. setupFeed requeries the provider, which the
			// loaders are expected to have updated.
			setupFeed();
			commentAdapter.notifyDataSetInvalidated();
			commentAdapter.notifyDataSetChanged();
			if (showKeyboard == true) {
				Handler handler = new Handler();
				// Posting to the main looper runs the keyboard runnable after this callback
				// returns.
				handler.post(new ShowKeyboardRunnable(this));
				showKeyboard = false;
			}
			getSupportLoaderManager().destroyLoader(2);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_delete) {
			commentAdapter.deleteChecked();
			// Finishing the mode triggers onDestroyActionMode, which clears any checks left over.
			mode.finish();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Log.d("destroy action", mode.getMenu().toString());
		if (commentAdapter!=null) {
			commentAdapter.clearChecked();
		}
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		if (checked) {
			if (CommentAdapter.isOwnItem(commentAdapter, position)) {
				commentAdapter.checkItem(position);
			} else {
				feedList.setItemChecked(position, false);
			}
		} else {
			if (CommentAdapter.isOwnItem(commentAdapter, position)) {
				commentAdapter.uncheckItem(position);
			}
		}
	}

	@Override
	public void loadSince(long to) {
		Bundle bundle = new Bundle();
		bundle.putString("pid", postId);
		bundle.putLong("to", to);
		getSupportLoaderManager().restartLoader(1, bundle, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports app activation to the analytics SDK using the app id from string resources.
		AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow just finishes this screen and does not start its parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		if (requestCode == 3473 && resultCode == Activity.RESULT_OK) {
			imageUri = returnedIntent.getData();
			tempImagePath = imageUri.getPath();
			Glide.with(activity)
					.load(new File(imageUri.getPath()))
					.into(addImageButton);
			sendButton.setEnabled(true);
		}
	}

}
