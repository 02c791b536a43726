/*
 * Edits one photo card whose id comes from the launching intent or from saved state. It loads the
 * card's name and category from the card provider and lets the user add photos through a picker
 * activity, reorder them by drag and pick a cover by swipe. updateName and updateCategory write
 * changes back as card-row updates with status U. Ids starting with TMP mark temporary cards,
 * which are dropped when they have no photos and can trigger a save/discard prompt when they do.
 * Every exit goes through finishWithResult, whose boolean extra tells the caller whether the card
 * was removed.
 */
package com.synera.cards.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.DragAndSwipeListView;
import com.synera.cards.yaowarat.R;
import com.synera.imagepickercropper.PickActivity;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import app.adapter.CategorySpinnerAdapter;
import app.adapter.PhotoCardAdapter;
import app.cards.AppUtils;
import app.task.BaseBundleTask;
import app.task.DeleteCardTask;

public class PhotoCardEdit extends BaseAppActivity implements BaseBundleTask.TaskCallback,
		DeleteCardTask.DeleteCallback {

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognise
	 * the picker's reply.
	 */
	private static final int SELECT_PICTURE = 300;
	/**
	 * Upper bound on photos per card; once the adapter holds this many (e.g. 50), openPhotoPicker
	 * shows an alert instead of launching the picker.
	 */
	private static final int MAX_PHOTO = 50;
	private Spinner typeSpinner;
	MenuItem removeMenuItem;
	private EditText nameField;
	private Context context;

	CategorySpinnerAdapter categoryAdapter;

	/**
	 * Static so getCurrentCardId can report the open card without an instance; set in onCreate and
	 * reset to null in onDestroy.
	 */
	private static String currentCardId;

	/**
	 * Id of the card being edited; onCreate finishes early when it is null, so the later methods
	 * run with a non-null id.
	 */
	private String cardId = null;

	private DragAndSwipeListView imageList;
	PhotoCardAdapter photoAdapter;

	private TextWatcher nameWatcher;

	/**
	 * Kept so onDestroy can dismiss the removal progress dialog if the activity goes away while it
	 * is showing.
	 */
	private ProgressDialog removeProgress;

	/**
	 * Path of the last picked image; static, and also written to saved state under tmpfile so it
	 * survives recreation.
	 */
	private static String tmpFilePath;

	/**
	 * Removes the card. Any other case than an empty temporary card gets a yes/no dialog; on yes,
	 * a temporary card is cleared locally, while a stored card is handed to DeleteCardTask, and
	 * onDeleted, this activity's DeleteCallback method, is where its rows are deleted.
	 */
	private void showRemoveDialog() {
		// temporary card without photos is discarded without asking
		if (!(cardId.startsWith("TMP") && photoAdapter.getCount() == 0)) {
			new AlertDialog.Builder(this)
					.setTitle(
							getResources()
									.getString(
											R.string.activity_photocard_edit_alert_confirm_remove_card))
					.setMessage(
							getResources()
									.getString(
											R.string.activity_photocard_edit_alert_confirm_remove_card_msg))
					.setPositiveButton(
							getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The progress dialog is not dismissed here; it stays up until
									// the activity finishes and onDestroy dismisses it.
									removeProgress = ProgressDialog
											.show(context,
													"",
													AppUtils.getStringById(
															context,
															R.string.activity_photocard_edit_removing_card));

									// A temporary card is removed by clearing its photos and
									// broadcasting the update, with no background task.
									if (cardId.startsWith("TMP")) {
										photoAdapter.clearAll();
										AppUtils.broadcastAction(context,
												AppUtils.getStringById(context,
														R.string.action_update_card));
										finishWithResult(true);
									} else {
										DeleteCardTask task = new DeleteCardTask(
												context, cardId);
										task.execute(0);
									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.no),
							null).show();
		} else {
			photoAdapter.clearAll();
			AppUtils.broadcastAction(context, AppUtils.getStringById(context,
					R.string.action_update_card));
			finishWithResult(true);
		}
	}

	/**
	 * Returns RESULT_OK with a boolean extra named finish (true when the card was removed or
	 * discarded, false when kept), then closes the activity.
	 */
	private void finishWithResult(boolean isRemoved) {
		Bundle conData = new Bundle();
		conData.putBoolean("finish", isRemoved);
		Intent intent = new Intent();
		intent.putExtras(conData);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns null when no editor has been created or the last one was destroyed.
	 */
	public static String getCurrentCardId() {
		return currentCardId;
	}

	/**
	 * Launches PickActivity to add one photo unless the MAX_PHOTO limit is reached; the picked
	 * path comes back through onActivityResult with SELECT_PICTURE.
	 */
	private void openPhotoPicker() {

		// if reach max number, show alert dialog
		if (photoAdapter.getCount() >= MAX_PHOTO) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(
					R.string.activity_photocard_edit_reach_max_title));
			// The message resource is a format string whose placeholder is filled with the limit
			// as text.
			builder.setMessage(String.format(getResources().getString(
					R.string.activity_photocard_edit_reach_max_msg),
					String.valueOf(MAX_PHOTO)));

			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing here
						}
					});
			builder.show();
		} else {
			// open the image picker
			Intent getImage = new Intent(this, PickActivity.class);
			startActivityForResult(getImage, SELECT_PICTURE);
		}
	}

	/**
	 * Decides what leaving does. With photos, a temporary card plus popupConfirmation gets a
	 * Save/Discard/Cancel dialog, otherwise photos are marked dirty and the card is kept (result
	 * false). Without photos, a temporary card is cleared (result true) and a stored card goes to
	 * the remove confirmation. E.g. onBackPressed passes false, so a temporary card with 3 photos
	 * is kept silently; the back key in onKeyDown passes true and asks.
	 */
	private void handleBackOrExit(boolean popupConfirmation) {
		if (photoAdapter.getCount() > 0) {
			if (cardId.startsWith("TMP") && popupConfirmation) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						getResources().getString(
								R.string.activity_photocard_save_card_alert)
								.toString()).setPositiveButton(
						getResources().getString(R.string.save),
						new PhotoCardConfirmListener(this));

				builder.setNeutralButton(
						getResources().getString(R.string.discard),
						new PhotoCardDeleteListener(this));

				// Cancel has no listener, so the dialog simply closes and the activity stays open.
				builder.setNegativeButton(
						getResources().getString(R.string.cancel), null);

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				photoAdapter.markAllDirty();
				finishWithResult(false);
			}
		} else {
			if (cardId.startsWith("TMP")) {
				photoAdapter.clearAll();
				AppUtils.broadcastAction(context, AppUtils.getStringById(
						context, R.string.action_update_card));
				finishWithResult(true);
			} else {
				showRemoveDialog();
			}
		}
	}

	/**
	 * Shows the add button, wired to the picker, only while the card has no photos; once any photo
	 * exists it is hidden and its listener dropped, leaving the action-bar add item for further
	 * photos.
	 */
	private void updateAddButton() {	
		Button button = (Button) findViewById(R.id.bt_add_photo);
		if (photoAdapter.getCount()>0){
			button.setVisibility(View.GONE);
			button.setOnClickListener(null);
		}else{
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openPhotoPicker();
				}
			});
		}
	}

	/**
	 * Switches the remove action to a discard icon for a temporary card with an empty list. It
	 * needs both the menu item and the list, which is why onCreate and onCreateOptionsMenu both
	 * call it; it never switches the icon back.
	 */
	private void updateRemoveIcon() {
		if (removeMenuItem != null && imageList != null) {
			if (cardId.startsWith("TMP") && imageList.getCount() == 0) {
				removeMenuItem
						.setIcon(R.drawable.ic_tint_action_discard);
			}
		}
	}

	/**
	 * Static entry point taking the activity as argument; performs the same discard as the
	 * no-photo temporary path in showRemoveDialog and finishes with removed = true.
	 */
	static void discardCard(PhotoCardEdit edit) {
		edit.photoAdapter.clearAll();
		AppUtils.broadcastAction(edit.context, AppUtils.getStringById(
				edit.context, R.string.action_update_card));
		edit.finishWithResult(true);
	}

	/**
	 * Keeps the card and finishes with removed = false; setText on the name field also fires any
	 * text watcher attached to it.
	 */
	static void saveCard(PhotoCardEdit edit) {
		// an empty name is saved as the untitled card name
		if (edit.nameField.getText().length() == 0) {
			edit.nameField.setText(AppUtils.getStringById(edit.context,
					R.string.activity_photocard_edit_untitled_card_name));
		}
		edit.finishWithResult(false);
	}

	@Override
	public void onAllFinished() {
	}

	/**
	 * Applies a finished drag from position from to position to in the adapter and refreshes the
	 * list.
	 */
	private DragSortListView.DropListener itemMoveListener = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			photoAdapter.moveItem(from, to);
			photoAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Registered with the list but does nothing; drag removal is turned off in onCreate.
	 */
	private DragSortListView.RemoveListener itemRemoveListener = new DragSortListView.RemoveListener() {

		@Override
		public void remove(int which) {
		}
	};

	/**
	 * Swipe result object: constructing it with a row index makes that row the cover photo, and
	 * undo restores the previous cover through resetCover; both refresh the list and the add
	 * button's visibility.
	 */
	class ImageSwipeHandler extends DragAndSwipeListView.DeletedItem {

		public ImageSwipeHandler(int which) {
			photoAdapter.setCoverPhoto(which);
			photoAdapter.notifyDataSetChanged();

			updateAddButton();
		}

		@Override
		public void undo() {
			photoAdapter.resetCover();
			photoAdapter.notifyDataSetChanged();

			updateAddButton();
		}

	}

	@Override
	public void onAttatchAgain() {
	}

	/**
	 * Reads one column from the card row whose card_id matches this card, returning the first
	 * row's value or null when no row matches. The id is used as a LIKE pattern.
	 */
	protected String queryCardField(String fieldName) {
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(CardProvider.CARDS_URI,
				new String[] { fieldName }, "card_id LIKE ?",
				new String[] { cardId }, null);

		String value = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				value = cursor.getString(cursor.getColumnIndex(fieldName));
			}
		}

		cursor.close();
		return value;
	}

	/**
	 * Writes the category name and id to the card row with status U, then notifies content
	 * observers and broadcasts the card-update action so other screens refresh.
	 */
	public void updateCategory(String catName, String catId) {

		// Get the content resolver object for your app
		ContentResolver mContentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("category", catName);
		values.put("cat_id", catId);
		values.put("status", "U");
		mContentResolver
				.update(CardProvider.CARDS_URI, values, "card_id like ?",
						new String[] { cardId });

		// Notify content observer
		mContentResolver.notifyChange(CardProvider.CARDS_URI, null);

		AppUtils.broadcastAction(context,
				AppUtils.getStringById(context, R.string.action_update_card));
	}

	/**
	 * Saves the card name; null or empty input becomes the untitled name, which is also set as the
	 * action-bar title. Same write, status U and notifications as updateCategory.
	 */
	public void updateName(String tmpName) {
		if (tmpName == null || tmpName.length() < 1) {
			tmpName = getResources().getString(
					R.string.activity_photocard_edit_untitled_card_name);
		}
		String name = tmpName;

		// Get the content resolver object for your app
		ContentResolver mContentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		getSupportActionBar().setTitle(name);

		values.put("name", name);
		values.put("status", "U");
		mContentResolver
				.update(CardProvider.CARDS_URI, values, "card_id like ?",
						new String[] { cardId });

		// Notify content observer
		mContentResolver.notifyChange(CardProvider.CARDS_URI, null);

		AppUtils.broadcastAction(context,
				AppUtils.getStringById(context, R.string.action_update_card));
	}

	/**
	 * DeleteCallback handler: deletes the card row and every image row with this card id, then
	 * finishes with removed = true.
	 */
	@Override
	public void onDeleted(String cardId) {
		ContentResolver mContentResolver = getContentResolver();
		mContentResolver.delete(CardProvider.CARDS_URI, " card_id like ?",
				new String[] { cardId });
		mContentResolver.delete(CardProvider.IMAGES_URI,
				" card_id like ?", new String[] { cardId });

		finishWithResult(true);
	}

	// Callback for pickActivity
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageData) {
		super.onActivityResult(requestCode, resultCode, imageData);
		Uri selectedImage = null;
		String filePath = null;

		// Only the picker request is handled; a cancelled pick or a null intent changes nothing.
		// The path of the returned Uri is given to the adapter as the photo's file path and kept
		// in tmpFilePath.
		switch (requestCode) {
		case SELECT_PICTURE:
			if (imageData != null) {
				if (resultCode == Activity.RESULT_OK) {
					selectedImage = imageData.getData();
					getApplicationContext();
					filePath = selectedImage.getPath();
					tmpFilePath = filePath;

					photoAdapter.addPhoto(filePath);
					photoAdapter.notifyDataSetChanged();

					// Broadcast so other screens showing this card pick up the new photo.
					AppUtils.broadcastAction(context, AppUtils.getStringById(
							context, R.string.action_update_card));
				}
			}
			break;

		}
	}

	@Override
	public void onBackPressed() {
		// Leaves without the save prompt; the transition override plays the reverse slide
		// animation.
		handleBackOrExit(false);
		overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_card_edit);
		context = this;

		// check if called (not restore) create
		boolean isNewAction = (savedInstanceState == null);
		// A fresh launch reads the id from the card_id extra; a recreation reads it, together with
		// tmpfile, from the state saved in onSaveInstanceState.
		if (isNewAction) {
			// edit action
			cardId = getIntent().getStringExtra("card_id");
		} else {
			cardId = savedInstanceState.getString("card_id");
			tmpFilePath = savedInstanceState.getString("tmpfile");
		}

		// Without an id there is nothing to edit, so the activity closes before any query or view
		// uses the id.
		if (cardId == null) {
			finish();
			return;
		}
		currentCardId = cardId;

		ActionBar actionBar = getSupportActionBar();

		// The title falls back to the untitled name when the stored name is null or empty.
		String tmpCardTitle = queryCardField("name");
		if (tmpCardTitle == null || tmpCardTitle.contentEquals("")) {
			tmpCardTitle = getResources().getString(
					R.string.activity_photocard_edit_untitled_card_name);
		}

		actionBar.setTitle(tmpCardTitle);

		typeSpinner = (Spinner) findViewById(R.id.photocard_type);
		nameField = (EditText) findViewById(R.id.photocard_name);
		imageList = (DragAndSwipeListView) findViewById(R.id.lv_images);

		nameWatcher = new NameTextWatcher(this);

		// The field shows an empty string instead of the untitled placeholder. The watcher is
		// attached only after setText, so loading the stored value does not trigger it.
		String tmpName = queryCardField("name");
		if (tmpName == null
				|| tmpName.contentEquals(getResources().getString(
						R.string.activity_photocard_edit_untitled_card_name))) {
			tmpName = "";
		}
		nameField.setText(tmpName);
		nameField.addTextChangedListener(nameWatcher);

		categoryAdapter = new CategorySpinnerAdapter(this, false);
		typeSpinner.setAdapter(categoryAdapter);

		// get card category from value
		String cardCat = queryCardField("cat_id");

		// Preselects the spinner entry matching the stored cat_id before the selection listener is
		// attached.
		int selectPosition = categoryAdapter.findCategoryPosition(cardCat);
		typeSpinner.setSelection(selectPosition);

		PhotoCardSpinnerListener spinnerListener = new PhotoCardSpinnerListener(
				this);
		typeSpinner.setOnItemSelectedListener(spinnerListener);

		// Card photos adapter
		photoAdapter = new PhotoCardAdapter(this, cardId);

		DragSortController touchListener = new DragSortController(
				imageList, 0, 0, 1, 0, 0);

		// Drags start from the avatar image in each row; the drag library's own removal is off and
		// sorting is on.
		touchListener.setDragHandleId(R.id.iv_avatar);
		touchListener.setRemoveEnabled(false);
		touchListener.setSortEnabled(true);
		touchListener.setDragInitMode(1);

		imageList.setFloatViewManager(touchListener);
		imageList.setOnTouchListener(touchListener);
		imageList.setAdapter(photoAdapter);
		imageList.setDragEnabled(true);

		// Register custom callback
		imageList.setDropListener(itemMoveListener);
		imageList.setRemoveListener(itemRemoveListener);
		// Row swipes are handled by the custom list's swipe-to-dismiss, enabled next, rather than
		// by the drag library.
		imageList.setDismissCallback(new ImageListListener(this));

		// Enable swipe
		imageList.enableSwipeToDismiss();

		imageList.setUndoMode(1);
		imageList.setSwipeDirection(1);

		imageList.setClickableViewId(R.id.swipe_layout);
		// check if new card, if yes - open photo picker to add first photo
		if (isNewAction && photoAdapter.getCount() == 0) {
			// Only a fresh launch of a card with no photos opens the picker, so a recreation does
			// not reopen it.
			openPhotoPicker();
		}

		updateRemoveIcon();
		updateAddButton();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_photo_card, menu);

		// Kept for updateRemoveIcon, which needs the menu item to exist.
		removeMenuItem = menu.findItem(R.id.action_remove_card);

		Drawable dr = ResourcesCompat.getDrawable(getResources(),
				R.drawable.ic_tint_checkmark, null);

		getSupportActionBar().setIcon(dr);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The home button shows a checkmark and routes through onBackPressed, so a card with
		// photos is kept without a prompt.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_tint_checkmark);

		updateRemoveIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key goes through handleBackOrExit with the save/discard prompt enabled.
			handleBackOrExit(true);
		}
		return false;
	}

	// When option item is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_add_photo: // Add photo
			openPhotoPicker();
			break;

		case android.R.id.home: // Back or save
			onBackPressed();
			break;

		case R.id.action_remove_card:
			showRemoveDialog();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPostExecute(Object obj) {
		Bundle result = (Bundle) obj;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(getApplication(),
				getString(R.string.facebook_adid));
		updateAddButton();
	}

	/**
	 * Stores the card id and picked path so onCreate can restore them after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (cardId != null) {
			outState.putString("card_id", cardId);
		}
		if (tmpFilePath != null) {
			outState.putString("tmpfile", tmpFilePath);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Clears the static id so getCurrentCardId reports no open editor.
		currentCardId = null;
		if (removeProgress != null) {
			removeProgress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void createProgress() {
	}

	@Override
	public void dismisProgress() {
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onProgressUpdate(Bundle obj) {
	}
}
