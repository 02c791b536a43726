/*
 * Shows one card image full screen together with the user's name and the card's validity dates.
 * With an image_url argument the image is loaded by ImageLoader; otherwise it is read as a blob
 * from the provider's temporary images table by position, cropped to the screen's aspect ratio and
 * given rounded corners, while the cards table supplies the dates. The position is saved with
 * instance state and restored in onActivityCreated and onViewStateRestored.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.cards.AppUtils;
import app.cards.ImageLoader;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

public class ImageFullFragment extends BaseFragment {
	public ImageView imageView;
	public Integer position = null;

	public String cardId = null;
	public String imageUrl = null;
	private TextView userNameText, dateText;

	public ImageFullFragment() {

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null) {
			Integer pos = savedInstanceState.getInt("position");
			if(pos != null)
				position = pos;
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_imagefull,
				container, false);

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"chakrapetch.ttf");

		imageView      = (ImageView)rootView.findViewById(R.id.card);
		userNameText   = (TextView) rootView.findViewById(R.id.card_full_detail_username_text);
		dateText       = (TextView) rootView.findViewById(R.id.card_full_detail_date_text);

		dateText.setTypeface(font);
		userNameText.setTypeface(font);
		// onActivityCreated and onViewStateRestored run after this, so a saved position replaces
		// the argument value, although the image has already been chosen by the argument.
		this.position = getArguments().getInt("positon");
		this.imageUrl = getArguments().getString("image_url");
		this.cardId   = getArguments().getString("card_id");

		if (imageUrl == null) {
			Log.d("mymy ImageFulFragment", position + ";");

			ContentResolver cr = getActivity().getContentResolver();
			// Fetches the row whose _id equals position; every row returned is decoded and
			// replaces the previous image in the view.
			Cursor cursor = cr.query(CardProvider.TMP_IMAGES_URI, new String[] {"img", "_id"},
					"_id=?", new String[]{position + ""}, "");
			if(cardId != null) {
				Log.d("mymy check card_id", "" + cardId);
				Cursor cardCursor = cr.query(CardProvider.CARDS_URI
						, new String[]{"created", "expire_date"}
						, "card_id like ? ", new String[]{cardId}, null);
				// Only the first matching card row is used, since the card id is matched with
				// LIKE.
				if (cardCursor != null && cardCursor.getCount() > 0) {
					cardCursor.moveToFirst();

					int created = cardCursor.getInt(cardCursor.getColumnIndex("created"));
					int expire = cardCursor.getInt(cardCursor.getColumnIndex("expire_date"));
					if(created > 0){
						// Without an expiry date the card is valid for one year
						if(expire <= 0)
							expire = created + 31557600;
						dateText.setText(AppUtils.formatDate(created, getResources().getConfiguration().locale));
					}
					// With created set and expire 0, the range ends one year after created; if
					// created is 0, only the " - expire" part is appended to whatever text the
					// view already holds.
					if(expire > 0){
						dateText.append(" - "+AppUtils.formatDate(expire, getResources().getConfiguration().locale));
					}
				}
				if (cardCursor != null)
					cardCursor.close();
			}

			Point size = new Point();
			WindowManager windowManager = getActivity().getWindowManager();

			String username = AppUtils.getUsername(getActivity());
			userNameText.setText(username);
			windowManager.getDefaultDisplay().getSize(size);
			int measuredWidth = size.x;
			int measuredHeight = size.y;
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						byte[] bimg = cursor.getBlob(cursor.getColumnIndex("img"));
						Log.d("mymy load bimg length image", "" + bimg.length + ";");
						int density = getActivity().getResources().getDisplayMetrics().densityDpi;
						int division = 1;
						// Medium-density screens decode at half width and height, low-density ones
						// at a quarter; other densities keep full size. RGB_565 uses two bytes per
						// pixel instead of four.
						switch (density) {
							case DisplayMetrics.DENSITY_MEDIUM:
								division =  2;
								break;
							case DisplayMetrics.DENSITY_LOW:
								division =  4;
								break;
							default:
						}
						int lengthb = bimg.length;
						BitmapFactory.Options options=new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inSampleSize      = division;


						Bitmap bitmap = BitmapFactory.decodeByteArray(bimg, 0, lengthb, options);
						int origW = bitmap.getWidth();
						int origH = bitmap.getHeight();

						// The crop size scales with the decoded height: a 760 px tall bitmap gives
						// rate 2.
						double rate = origH / 380.;

						// Crop the image to the screen's aspect ratio
						double ratio = 0;
						boolean landScape = true;
						if (measuredWidth >= measuredHeight) {
							ratio = (double) measuredWidth / measuredHeight;
						} else {
							ratio = (double) measuredHeight / measuredWidth;
							landScape = false;
						}
						double newW = 50;
						double newH = 50;


						// Example at rate 2 on a 1080 x 1920 portrait screen: ratio 1.78 is not
						// below 1.618, so newH = 642 and newW = 642 / 1.78 = 361; a landscape
						// screen would give newW = 642 * 1.78 instead.
						if(ratio < 1.61803398875){
							newW = 517 * rate;
							if (newW > origW)
								newW = origW;
							newH = newW / ratio;
							if(!landScape){
								newH = newW * ratio;
							}
						}else{
							newH = 321 * rate;
							if (newH > origH)
								newH = origH;
							newW = newH * ratio;
							if(!landScape){
								newW = newH / ratio;
							}
						}


						// Clamps again because the second dimension was derived from the first and
						// may exceed the bitmap.
						if (newH > origH)
							newH = origH;
						if (newW > origW)
							newW = origW;
						int w = (int)newW;
						int h = (int)newH;
						Bitmap output = Bitmap.createBitmap(w, h,
								Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(output);
						int color = 0xffffffff;
						Paint paint = new Paint();
						Rect rect = new Rect(0, 0, w, h);

						RectF rectF = new RectF(0, 0, w, h);
						RectF rectFTo = new RectF(0, 0, w, h);
						paint.setAntiAlias(true);
						paint.setColor(color);
						paint.setStyle(android.graphics.Paint.Style.FILL);
						// Clears to transparent; ARGB_8888 keeps the alpha that leaves the cut-off
						// corners transparent.
						canvas.drawARGB(0, 0, 0, 0);
						// Draw a rounded mask, then draw the centered crop through it
						int radius = 16;
						canvas.drawRoundRect(rectF, (int) (radius * rate), (int) (radius * rate), paint);
						// SRC_IN keeps bitmap pixels only where the white rounded rectangle was
						// drawn.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						// Centered crop: with origW 1200 and newW 361, x starts at 419; with origH
						// 760 and newH 642, y starts at 59.
						Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, (int) (origW - newW)/2, (int) (origH - newH)/2, w, h);
						canvas.drawBitmap(resizeBitmap, rect, rectFTo, paint);
						imageView.setImageBitmap(output);
					}
				}
				cursor.close();
			}
		}else{
			Activity onCtx = getActivity();
			if(imageUrl != null) {
				Log.d("mymy ImageURL", imageUrl);
				ImageLoader.getInstance(onCtx).loadWithDrawable(imageUrl, imageView,
						ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null)
						, 0, 0);
			}
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only a known position is written to the saved state.
		if(null != position)
			savedInstanceState.putInt("position", position);
	}
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState != null) {
			Integer pos = savedInstanceState.getInt("position");
			if(pos != null)
				position = pos;
		}
	}
}
