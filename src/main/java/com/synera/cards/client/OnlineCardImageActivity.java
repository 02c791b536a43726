/*
 * Shows a full-screen card image with a QR code that is refreshed from one-time passwords while
 * the screen is visible. onCreate reads the card id, fixes the orientation, and fills the name and
 * date lines from the card provider. It then draws an offline "c0" QR code and loads the card
 * image, greying it when an online card has expired. onResume calls refreshCode, which sends a
 * RequestOtpTask through the fragment tagged "task"; each "otp" result redraws the QR and
 * schedules the next refresh 10 s later.
 */
package com.synera.cards.client;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.yaowarat.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageLoader;
import app.config.ApiConfig;
import app.feed.TaskFragment;
import qrcode.QrCodeGenerator;
import app.task.BaseBundleTask;
import app.task.RequestOtpTask;

public class OnlineCardImageActivity extends FragmentActivity implements BaseBundleTask.TaskCallback {

  private TextView qrIndicator;
  private String cardId;
  private ImageView cardImage;
  private ImageView qrImage;
  private TextView usernameView;
  private TextView dateView;

  /**
   * Holds at most one pending refresh; onPause cancels it and clears the field.
   */
  private Timer refreshTimer;
  /**
   * Read by scheduleRefresh so that an OTP result arriving after onPause does not start a new
   * timer.
   */
  private boolean paused;
  View rotateView;
  private TaskFragment taskFragment;
  /**
   * Red, green and blue each become 0.3R + 0.3G + 0.33B while alpha is kept; pure red 255 gives
   * about 76 on every channel.
   */
  float[] grayscaleMatrix = new float[]{
      0.3f, 0.3f, 0.33f, 0, 0,
      0.3f, 0.3f, 0.33f, 0, 0,
      0.3f, 0.3f, 0.33f, 0, 0,
      0, 0, 0, 1, 0};
  private ColorFilter grayFilter = new ColorMatrixColorFilter(grayscaleMatrix);

  /**
   * Cancelling the old timer leaves at most one pending refresh.
   */
  private void scheduleRefresh() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }
    // While paused no timer is made, so the cycle restarts only from the refreshCode call in
    // onResume.
    if (paused)
      return;
    refreshTimer = new Timer();
    // Fires once on the Timer thread after 10000 ms; the OTP result from that refresh calls
    // scheduleRefresh again.
    refreshTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The refresh touches the QR views, so it runs on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            refreshCode();
          }
        });
      }
    }, 10000);
  }

  private void refreshCode() {
    RequestOtpTask requestOtpTask = new RequestOtpTask(this, this);
    Bundle bundle = new Bundle();
    bundle.putString("CardID", cardId);

    // If the last OTP-based code is older than 30 s, the offline code is redrawn before the new
    // request; with a success at time T and failures every 10 s, the first refresh later than T +
    // 30 s falls back.
    long t = System.currentTimeMillis();
    if (qrImage == null)
      return;
    // The tag is always a Long: 0 from onCreate or generateQrCode, or a timestamp after a
    // successful OTP result.
    long millisAgo = (Long) qrImage.getTag();
    if (millisAgo < t - 30000) {
      generateQrCode();
    }
    if (taskFragment != null)
      taskFragment.executeTask(bundle, requestOtpTask);
  }

  class CardDates {
    int issuedDate;
    int expireDate;
  }

  private void loadCardDetails() {
    String username = AppUtils.getUsername(this);
    usernameView.setText(username);
    if (rotateView != null)
      rotateView.getViewTreeObserver().addOnGlobalLayoutListener(new RotateLayoutListener(this));

    CardDates cardDateObject = null;
    Cursor cardDateCursor;
    ContentResolver contentResolver = getContentResolver();
    if(cardId != null){
      String query = "card_id like ? ";
      String[] samATId = {cardId};
      cardDateCursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"created", "expire_date", "sscreated"},
          query, samATId, null);

      if (cardDateCursor != null && cardDateCursor.getCount()>0) {
        cardDateCursor.moveToFirst();
        cardDateObject = new CardDates();
        int created = cardDateCursor.getInt(cardDateCursor.getColumnIndex("created"));
        int sscreated = cardDateCursor.getInt(cardDateCursor.getColumnIndex("sscreated"));
        // A non-zero sscreated takes priority over created as the issue date; for example,
        // sscreated 0 and created 5 gives 5.
        int issueDate = sscreated != 0 ? sscreated : created;
        int expireDate = cardDateCursor.getInt(cardDateCursor.getColumnIndex("expire_date"));
        cardDateObject.issuedDate = issueDate;
        cardDateObject.expireDate = expireDate;
      }
      if (cardDateCursor != null)
        cardDateCursor.close();
    }
    // An expire date of 0 or 1 hides the date line, as does a missing row or a null cardId.
    if (cardDateObject != null && cardDateObject.expireDate > 1) {
      String from = AppUtils.formatDateSlash(cardDateObject.issuedDate,
          getResources().getConfiguration().locale);
      String to = AppUtils.formatDateSlash(cardDateObject.expireDate, getResources().getConfiguration().locale);
      dateView.setText(from + " - " + to);
      dateView.setVisibility(View.VISIBLE);
    } else {
      dateView.setVisibility(View.GONE);
    }
  }

  private void generateQrCode() {
    try {
      // Builds the offline "c0" code from the first user-info value, the device UUID and the card
      // id with every "OL" removed, so "OL123" becomes "123".
      String qrCodeString = String.format(Locale.ENGLISH, "c0:%s:%s:%s",
          QrCodeGenerator.getUserInfo(this)[0], CardApiClient.getDeviceUuid(this), cardId.replace("OL", ""));
      qrImage.setImageBitmap(QrCodeGenerator.generate(qrCodeString, 800));
      // A tag of 0 is always older than 30 s, so every refreshCode redraws this code until an OTP
      // result stores a time.
      qrImage.setTag(0l);
      qrIndicator.setBackgroundColor(Color.rgb(255, 70, 70));
      qrIndicator.setText("");
      qrIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBackPressed(){
    super.onBackPressed();
    overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_imagefull);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    int orientation = getResources().getConfiguration().orientation;
    // Locks the orientation the activity was created in, so turning the device does not change it
    // while the screen is open.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    else
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // After recreation, a saved card id wins over the intent extra.
    if (savedInstanceState != null) {
      cardId = savedInstanceState.getString("cardid");
    } else {
      cardId = getIntent().getStringExtra("cardid");
    }
    FragmentManager fm = getSupportFragmentManager();
    taskFragment = (TaskFragment) fm.findFragmentByTag("task");
    if (taskFragment == null) {
      taskFragment = new TaskFragment();
      fm.beginTransaction().add(taskFragment, "task").commit();
    }

    cardImage = (ImageView) findViewById(R.id.card);
    usernameView = (TextView) findViewById(R.id.card_full_detail_username_text);
    dateView = (TextView) findViewById(R.id.card_full_detail_date_text);
    qrIndicator = (TextView) findViewById(R.id.card_full_qr_indicator);
    rotateView = findViewById(R.id.text_rote);
    qrIndicator.setText("");
    qrIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
    qrImage = (ImageView) findViewById(R.id.card_full_qr);
    qrImage.setTag(0l);

    cardImage.setOnClickListener(new CloseImageClickListener(this));
    Typeface typeface = Typeface.createFromAsset(getAssets(), "chakrapetch.ttf");
    usernameView.setTypeface(typeface);
    dateView.setTypeface(typeface);

    loadCardDetails();
    generateQrCode();

    ImageLoader imageLoader = ImageLoader.getInstance(this);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // Picks the image variant from screen density: above 2 gives 3, above 1 gives 2, otherwise 1;
    // for example, 2.0 gives 2 and 2.625 gives 3.
    int resolution = 1;
    if (displayMetrics.density > 2)
      resolution = 3;
    else if (displayMetrics.density > 1)
      resolution = 2;

    Cursor cardCursor = null;
    // online card
    ContentResolver cr = getContentResolver();

    if(cardId != null && !cardId.isEmpty()) {
      String[] columns =
          {"image", "img_updated", "level", "level_id"};
      cardCursor = cr.query(CardProvider.CARDS_ONLINE_URI, columns, "_id like ?",
          new String[]{cardId}, null);
    }
    String imageUrl = null;
    if (cardCursor != null && cardCursor.getCount() > 0) {
      cardCursor.moveToFirst();
      // Joins baseUrl, the image path with "crop" swapped for "full", the resolution and
      // img_updated; "card/crop/7" at resolution 2 with "99" gives baseUrl + "card/full/7/2/99".
      imageUrl = ApiConfig.baseUrl +
          cardCursor.getString(0).replace("full", "full").replace("crop", "full") + "/" +
          resolution + "/" + cardCursor.getString(1);
      String level = cardCursor.getString(2);
      String levelId = cardCursor.getString(3);
      // The level id is added as a query only when the level column is non-empty.
      if (level!= null && !level.isEmpty())
        imageUrl += "?level=" + levelId;
    } else {
      // With no online row, the image comes from the getcardimg endpoint using the bare card id.
      imageUrl = ApiConfig.baseUrl+ "client/getcardimg/" + cardId.replace("OL", "") + "/full";
    }

    if (cardCursor != null)
      cardCursor.close();

    imageLoader.loadImage(imageUrl, cardImage, null, 0, 0, 1, rotateView != null);

    long sec = System.currentTimeMillis() / 1000L;
    long expire = 0;
    if (cardId.startsWith("OL")) {
      Cursor c = getContentResolver().query(CardProvider.CARDS_URI,
          new String[] {"expire_date"}, "card_id LIKE ?",
          new String[] {cardId}, "card_id asc limit 1");
      if (c.moveToNext())
        expire = c.getLong(0);
      c.close();
    }

    // Only "OL" cards are checked; expire is compared with the current epoch seconds, and values
    // of 0 or 1 never grey the image.
    boolean isExpire = cardId.startsWith("OL") && (expire > 1 && expire < sec);
    if (isExpire)
      cardImage.setColorFilter(grayFilter);
  }

  @Override
  protected void onResume() {
    super.onResume();
    paused = false;
    // The first OTP request, and the first after a pause, starts immediately rather than waiting
    // 10 s.
    refreshCode();
  }

  @Override
  protected void onPause() {

    super.onPause();
    paused = true;
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
  }

  @Override
  public void onPreExecute() {

  }

  @Override
  public void onPostExecute(Object result) {
    Bundle resultBundle = (Bundle) result;
    String task = resultBundle.getString("task");
    // A successful "onlinedescription" result only redraws the name and date lines and leaves the
    // QR and timer alone.
    if (task != null && task.contentEquals("onlinedescription")) {
      if (resultBundle.getBoolean("status")) {
        loadCardDetails();
      }
      return;
    }

    if (task.contentEquals("otp")) {
      if (resultBundle.getBoolean("status")) {

        String displayCode = resultBundle.getString("displaycode");
        String verifyCode = resultBundle.getString("verifycode");
        String otp = resultBundle.getString("otp");
        String qrCode = null;
        // The structured "c1" code is used when an OTP came back or the display code is empty;
        // otherwise the server's display code is drawn as it is.
        if (otp != null && !otp.isEmpty() || displayCode.isEmpty()) {
          qrCode = String.format(Locale.ENGLISH, "c1:%s:%s:%s:%s:%s",
              QrCodeGenerator.getUserInfo(OnlineCardImageActivity.this)[0],
              CardApiClient.getDeviceUuid(OnlineCardImageActivity.this),
              cardId.replace("OL", ""),
              verifyCode,
              otp);
        } else {
          qrCode = displayCode;
        }

        String displayCodeText;
        if (qrCode == null || qrCode.isEmpty()) {
          qrCode = QrCodeGenerator.getUserInfo(OnlineCardImageActivity.this)[0];
          qrIndicator.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_code_no, null));
        } else {
          qrIndicator.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_code_text, null));
        }
        qrImage.setImageBitmap(QrCodeGenerator.generate(qrCode, 800));
        qrIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        if (otp != null && !otp.isEmpty()) {
          // Shows the first user-info value zero-padded to eight digits, so "1234" becomes
          // "00001234"; Integer.valueOf needs that value to be a decimal int.
          displayCodeText = String.format("%08d", Integer.valueOf(QrCodeGenerator.getUserInfo(this)[0]));
          qrIndicator.setText(displayCodeText);
        } else {

          qrIndicator.setText(displayCode);
        }
        // The tag records when the last OTP-based code was shown.
        qrImage.setTag(System.currentTimeMillis());
      }
      // Also reached for failed results, so requests keep repeating every 10 s while the screen is
      // resumed.
      scheduleRefresh();
    }
  }

  @Override
  public void onCancelled() {

  }

  @Override
  public void onProgressUpdate(Bundle results) {

  }

  @Override
  public void onAttatchAgain() {

  }
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (cardId != null) {
      outState.putString("cardid", cardId);
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * called once all tasks have finished
   */
  @Override
  public void onAllFinished() {

  }
}
