/*
 * Shows one coupon or live pass from the local card provider and keeps it in step with the server.
 * onCreate picks the coupon feed from saved state, intent extras or a scanned deep-link code,
 * shows any cached row at once and then runs CouponDetailTask through a retained TaskFragment;
 * every task reports back through onPreExecute and onPostExecute. loadCouponDetail reads the feed
 * row and sets the shared flags isLive, isActive, isCountdown, couponUsed and couponExpired, which
 * updateQrVisibility, updateUseButton and updateTextColors then read, so it must run before them.
 * Using a coupon goes from a confirm dialog to a use task, a local row update, two chained Glide
 * loads and finally showUseResult with its receipt.
 */
package com.synera.cards.client;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.CardImageTransformation;
import com.synera.cards.yaowarat.R;

import app.adapter.CouponUsageAdapter;
import app.cards.AppUtils;
import app.cards.CardApiClient;
import app.cards.ImageLoader;
import app.config.ApiConfig;
import app.feed.TaskFragment;
import qrcode.QrCodeGenerator;
import app.task.AddPointTicketTask;
import app.task.BaseBundleTask;
import app.task.CouponDetailTask;
import app.task.PrivateCardSubscribeTask;
import app.task.UseCouponNoQrTask;
import app.task.UseCouponTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the task callback so every task run through taskFragment calls back here, and acts as
 * its own dialog click listener: passing this as a listener means a click finishes the activity,
 * which the add-point failure dialog relies on.
 */
public class CouponActivity extends BaseAppActivity implements BaseBundleTask.TaskCallback, DialogInterface.OnClickListener {
    /**
     * Color matrix that sets red, green and blue to the same weighted sum of the three source
     * channels and keeps alpha, so a coupon image drawn with it looks gray; loadCouponImage
     * applies it to limited, used and expired coupons.
     */
    private static final ColorFilter grayscaleFilter = new ColorMatrixColorFilter(new float[]{
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0, 0, 0, 1, 0});
    /**
     * Static, so one dialog reference is shared by every instance; onPreExecute shows it only
     * while verifying is true, and dismisProgress closes it.
     */
    public static ProgressDialog progressDialog;
    Button reconnectButton;
    private ContentResolver contentResolver;
    View progressView;
    private View dataLayout;
    private View dataLayout1;
    ImageView feedImage;
    ImageView statusImage;
    private TextView validDateText;
    private TextView expireText;
    TextView detailText;
    private TextView limitText;
    private TextView usableDate;
    private TextView usableDateLabel;
    private String imageUrl;
    private TextView availableText;
    private TextView totalText;
    private Button verifyButton;
    private TextView progressMessage;
    private View contentView;
    private ImageView qrCouponImage;
    private ImageView qrLiveImage;
    private TextView livePassText;
    private View liveButton;
    /**
     * Key of the row in COUPON_FEEDS_URI being shown; hasCoupon, bindDetails and onCreate can
     * replace it while choosing which feed of a coupon to show.
     */
    private String feedId = null;
    /**
     * Card key as stored locally; it may carry an "OL" prefix, which loadQrCode strips before
     * putting the id into the QR payload.
     */
    private String cardId = null;
    /**
     * Coupon id shared by every feed of the same coupon; loadCouponDetail reloads it from the row,
     * and onActivityResult compares a scanned code against it.
     */
    private String sourceId = null;
    private String detail = null;
    private String cardName = null;
    /**
     * Holds the "showusage" extra; bindDetails reads "show" once and then clears it, so later
     * rebinds do not repeat the used-coupon display.
     */
    private String showUsage = null;
    /**
     * Set to true just before a use task is executed and back to false when its result arrives;
     * onPreExecute shows the progress dialog only while it is true.
     */
    private boolean verifying = false;
    private Context appContext;
    private Intent intent;
    private TextView receivedLabel;
    private TextView expiredLabel;
    private TextView durationText;
    private TextView durationLabel;
    AlertDialog successDialog;
    private TaskFragment taskFragment;
    /**
     * True once the feed row has a live_begin of zero or more; bindDetails and showUseConfirm then
     * show pass duration text instead of normal coupon text.
     */
    private boolean isLive = false;
    /**
     * True while the current time lies between liveBegin and liveEnd; in that state the live QR
     * and live button replace the verify button.
     */
    private boolean isActive = false;
    /**
     * True when liveBegin is still in the future; updateUseButton then shows a disabled button
     * with a countdown or the start date.
     */
    private boolean isCountdown = false;
    /**
     * Word-based pass length built in loadCouponDetail, shown in durationText and inserted into
     * the live confirm message.
     */
    private String durationString = "";
    /**
     * Start and end of a live pass, in epoch seconds; liveEnd is computed from the duration and
     * duration type in loadCouponDetail.
     */
    private long liveBegin = 0;
    private long liveEnd = 0;
    private TextView availableLabel;
    private String receiptCode;
    private View receiptView;
    Bitmap thumbnailBitmap;
    private AlertDialog confirmDialog;
    private RecyclerView usageList;
    private TextView usageTitle;
    /**
     * OTP for an active pass, read from the pass_code column and drawn by updateQrVisibility into
     * the live QR with a "Ref:" label.
     */
    private String passCode = "";
    private View reconnectPane;
    /**
     * Boxed and null until loadCouponDetail has run, so showUseConfirm, which unboxes it, must
     * only be reached after a row has been loaded.
     */
    Boolean couponUsed;
    private Boolean couponExpired;
    private View durationBlock;
    /**
     * Only one timer is kept; updateUseButton cancels the old one before starting another so two
     * timers never write the same button text.
     */
    CountDownTimer countDownTimer;
    private ImageView shadowImage;
    private TextView couponCountText;

    /**
     * Returns the card's type_coupon value, or 0 when the card has no row. setVerifyButton reads
     * it this way: types 0 and 3 hide the button, 1 and 4 confirm without scanning, any other type
     * opens the scanner; types below 3 hide the QR, and loadCouponDetail shows the coupon QR for
     * types 3 and up.
     */
    private int getCouponType() {
        Cursor cardCursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"type_coupon"}, "card_id like ? ",
                new String[]{cardId}, null);
        if (cardCursor != null && cardCursor.getCount() > 0) {
            // A fresh cursor sits before the first row, so one moveToNext lands on the first
            // match; any further rows are ignored.
            cardCursor.moveToNext();
            return cardCursor.getInt(0);
        }
        return 0;
    }

    /**
     * Chooses between three button states. An active pass shows the live button, a pass that has
     * not started shows a disabled gray button with a countdown or start time, and any other state
     * shows a disabled gray button whose text gives the first blocking reason.
     */
    private void updateUseButton(boolean expired, boolean used, boolean limited, boolean notToday, boolean isBegin) {
        if (isActive) {
            liveButton.setVisibility(View.VISIBLE);
            verifyButton.setVisibility(View.GONE);
        } else if (isCountdown) {
            liveButton.setVisibility(View.GONE);
            verifyButton.setEnabled(false);
            verifyButton.setVisibility(View.VISIBLE);
            verifyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_item_gray, null));

            long currentTimestamp = System.currentTimeMillis() / 1000;
            // The live countdown runs only during the last 86400 seconds (one day) before the
            // start. Example: liveBegin is now + 3600, which is greater than liveBegin - 86400, so
            // a timer of 3,600,000 ms starts and ticks once a second; at now + 2 days the
            // formatted start date is shown.
            if (currentTimestamp > (liveBegin - 86400)) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownTimer = new CountDownTimer((liveBegin - currentTimestamp) * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Period dur;
                        // Above one hour the seconds are dropped, so 5,400,000 ms reads as 1 hour
                        // 30 minutes; below one hour seconds are kept, so 90,000 ms reads as 1
                        // minute 30 seconds.
                        if (millisUntilFinished > 60 * 60 * 1000) {
                            dur = new Period(0, millisUntilFinished).normalizedStandard(PeriodType.standard().withSecondsRemoved().withMillisRemoved());
                        } else {
                            dur = new Period(0, millisUntilFinished).normalizedStandard(PeriodType.standard().withMillisRemoved());
                        }
                        String durationString = PeriodFormat.wordBased(Locale.getDefault()).print(dur);
                        verifyButton.setText(String.format(getString(R.string.live_start_label), durationString));
                    }

                    @Override
                    public void onFinish() {
                        // The timer clears itself and reloads with the progress view; the new
                        // result is bound again, and by then liveBegin has passed, so the pass can
                        // switch to the active state.
                        countDownTimer = null;
                        fetchCoupon(false);
                    }
                }.start();
            } else {
                String begin = AppUtils.formatDateTime((int) liveBegin, Locale.getDefault());
                verifyButton.setText(String.format(getString(R.string.live_start_label), begin));
            }
        } else {
            liveButton.setVisibility(View.GONE);
            verifyButton.setEnabled(false);
            verifyButton.setVisibility(View.VISIBLE);
            verifyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_item_gray, null));

            // Order of precedence is used, expired, limited, not usable today and not yet begun;
            // if none is true, the earlier text stays on the disabled button.
            if (used) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_used));
            } else if (expired) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_expired));
            } else if (limited) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_limited));
            } else if (notToday) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_daylimited));
            } else if (!isBegin) {
                verifyButton.setText(getResources().getString(R.string.activity_coupon_periodlimited));
            }
            // Removes any click action from the earlier enabled state so the gray button does
            // nothing.
            verifyButton.setOnClickListener(null);
        }
    }

    /**
     * With an active pass, hideQr is ignored: the live QR, "Ref:" pass code and live button are
     * shown and the coupon QR and second data block are hidden. Otherwise the verify button is
     * shown and hideQr decides whether the coupon QR and second data block appear.
     */
    private void updateQrVisibility(boolean hideQr) {
        if (isActive) {
            qrLiveImage.setVisibility(View.VISIBLE);
            verifyButton.setVisibility(View.GONE);
            liveButton.setVisibility(View.VISIBLE);
            qrCouponImage.setVisibility(View.GONE);
            dataLayout1.setVisibility(View.GONE);

            livePassText.setVisibility(View.VISIBLE);
            livePassText.setText("Ref:" + passCode);
            loadQrCode(passCode, qrLiveImage);
        } else {
            verifyButton.setVisibility(View.VISIBLE);
            liveButton.setVisibility(View.GONE);
            livePassText.setVisibility(View.GONE);
            qrLiveImage.setVisibility(View.GONE);

            if (!hideQr) {
                qrCouponImage.setVisibility(View.VISIBLE);
                dataLayout1.setVisibility(View.VISIBLE);
            } else {
                qrCouponImage.setVisibility(View.GONE);
                dataLayout1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns the verify button into an enabled "use" button and gives it the action for the card's
     * coupon type.
     */
    private void setVerifyButton() {
        verifyButton.setEnabled(true);
        verifyButton.setText(R.string.activity_use_coupon);

        final int type = getCouponType();
        // Types 0 to 2 never show the coupon QR, so the button or the scanner is the only way to
        // use them.
        if (type < 3) {
            updateQrVisibility(true);
        }

        if (type == 0 || type == 3) {
            verifyButton.setVisibility(View.GONE);
        } else {
            verifyButton.setVisibility(View.VISIBLE);
            verifyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_item_default, null));
            if (type == 1 || type == 4) {
                verifyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // A null code with type 0 sends showUseConfirm down the UseCouponNoQrTask
                        // branch, which needs only the card, coupon and feed ids.
                        showUseConfirm(null, 0);
                    }
                });
            } else {
                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The scanner result comes back in onActivityResult; that method does not
                        // check the request code and handles any result that carries a "result"
                        // extra.
                        startActivityForResult(new Intent(CouponActivity.this, QrScannerActivity.class), 90);
                    }
                });
            }
        }
    }

    /**
     * Reads the feed row for feedId and returns its dates and counts, or null when feedId is null
     * or no row matches. It also has side effects: it refreshes sourceId, detail, cardName and
     * passCode, sets the live and used flags, and sets the image, status marker, QR, button and
     * text colors, so callers rebind the view through it.
     */
    final CouponDetails loadCouponDetail() {
        if (feedId == null) return null;
        Cursor feedCursor = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{
                        "created", "expired", "image_url", "detail", "status",
                        "source_id", "used", "limited", "useflag", "limit_no",
                        "begin_date", "total", "avaiable", "duration", "duration_type",
                        "pass_code", "live_begin", "received"
                }, "feed_id like ? ",
                new String[]{feedId}, null);
        if (feedCursor != null && feedCursor.getCount() > 0) {
            feedCursor.moveToFirst();
            CouponDetails couponDetails = new CouponDetails();
            // These fields are overwritten on every load, so a feed switched by hasCoupon or by a
            // scanned code takes the source id and text of the new row.
            sourceId = feedCursor.getString(feedCursor.getColumnIndex("source_id"));
            detail = feedCursor.getString(feedCursor.getColumnIndex("detail"));
            cardName = findCardName(cardId);

            long liveBegin = feedCursor.getLong(feedCursor.getColumnIndex("live_begin"));
            long liveDuration = feedCursor.getLong(feedCursor.getColumnIndex("duration"));
            String durationType = feedCursor.getString(feedCursor.getColumnIndex("duration_type"));
            passCode = feedCursor.getString(feedCursor.getColumnIndex("pass_code"));
            int received = feedCursor.getInt(feedCursor.getColumnIndex("received"));

            int expired = feedCursor.getInt(feedCursor.getColumnIndex("expired"));
            int useableDate = feedCursor.getInt(feedCursor.getColumnIndex("begin_date"));
            int total = feedCursor.getInt(feedCursor.getColumnIndex("total"));
            int available = feedCursor.getInt(feedCursor.getColumnIndex("avaiable"));
            boolean limited = feedCursor.getInt(feedCursor.getColumnIndex("limited")) == 1;

            // Raw newlines would be folded into spaces by HTML parsing, so they become line breaks
            // first; Linkify then makes web addresses, emails and phone numbers in the text
            // clickable.
            String detailString = detail.replace("\n", "<br />");
            SpannableString s = new SpannableString(Html.fromHtml(detailString));
            Linkify.addLinks(s, Linkify.ALL);
            Html.toHtml(s);
            detailText.setText(s);

            String status = feedCursor.getString(feedCursor.getColumnIndex("status"));
            // Only a status of exactly "U" counts as used; an active pass later forces couponUsed
            // back to false.
            couponUsed = status.equals("U");

            // Any live_begin of 0 or more marks a pass, but 0 skips the timing block below, so
            // neither the countdown nor the active state is set.
            if (liveBegin >= 0) {
                isLive = true;
                long now = System.currentTimeMillis() / 1000;
                this.liveBegin = liveBegin;
                long liveEnd = 0;
                // Duration type "S" means the duration is in seconds. Example: liveBegin 1,000,000
                // and duration 7200 give liveEnd 1,007,200; since 7200 is over 3600 the period is
                // normalised by days and time and prints as 2 hours.
                if (durationType.contentEquals("S")) {
                    liveEnd = liveBegin + liveDuration;
                    Period dur;
                    if (liveDuration > 60 * 60) {

                        dur = new Period(liveBegin * 1000, liveEnd * 1000, PeriodType.dayTime()).normalizedStandard(PeriodType.yearMonthDayTime());
                    } else {
                        // For an hour or less the period keeps only hours and minutes, so a
                        // duration of 1800 prints as 30 minutes.
                        dur = new Period(liveBegin * 1000, liveEnd * 1000, PeriodType.time()).normalizedStandard(PeriodType.standard().withMillisRemoved().withSecondsRemoved());
                    }
                    durationString = PeriodFormat.wordBased(Locale.getDefault()).print(dur);
                } else {
                    new Date(liveBegin);
                    // Any other duration type counts days, and the pass ends at 23:59:00 local
                    // time on day begin + duration - 1. Example: duration 3 starting Monday at
                    // 10:00 ends Wednesday at 23:59:00.
                    Calendar cal = Calendar.getInstance();

                    cal.setTimeInMillis(liveBegin * 1000);
                    cal.add(Calendar.DATE, (int) liveDuration - 1);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    Date exdate = cal.getTime();
                    long ex = exdate.getTime();
                    liveEnd = ex / 1000;
                    Log.d("mymy", "yoyo");
                    // The label uses whole days of 86400 seconds rather than the 23:59 end, so a
                    // duration of 3 prints as 3 days.
                    Period dur = new Period(liveBegin * 1000, (liveBegin + liveDuration * 86400) * 1000, PeriodType.dayTime()).normalizedStandard(PeriodType.yearMonthDayTime());
                    durationString = PeriodFormat.wordBased(Locale.getDefault()).print(dur);
                }
                this.liveEnd = liveEnd;
                if (liveBegin != 0) {
                    // A future start selects the countdown; between start and end the pass is
                    // active, is shown as unused and gets the live QR; after the end neither flag
                    // is set.
                    if (liveBegin > now) {
                        isCountdown = true;
                    } else {
                        if (now < liveEnd) {
                            isActive = true;
                            this.couponUsed = false;
                            updateQrVisibility(true);
                        } else {
                            isActive = false;
                        }
                    }
                }
                // Draws a first QR with the OTP "0" so the visible QR has content before any
                // server OTP arrives.
                refreshQr();
            }

            // Reset on every load; it becomes true only in the expired branch below, and
            // showUseConfirm refuses to proceed while it is true.
            couponExpired = false;

            // weekday bitmask: 1 = Monday ... 64 = Sunday
            int usableFlag = feedCursor.getInt(feedCursor.getColumnIndex("useflag"));
            // A flag of 0 hides the usable-days row completely.
            if (usableFlag != 0) {
                String date = "";
                // 127 has all seven day bits set, 31 is the bits 1 to 16 for Monday to Friday, and
                // 96 is 32 + 64 for Saturday and Sunday; any other mask lists its days in
                // Monday-first order, so 5 gives Monday then Wednesday.
                if (usableFlag == 127) {
                    date = getString(R.string.date_everyday);
                } else if (usableFlag == 31) {
                    date = getString(R.string.date_weekday);
                } else if (usableFlag == 96) {
                    date = getString(R.string.date_weekend);
                } else {
                    if ((usableFlag & 1) == 1) {
                        date += getString(R.string.days_mon);
                    }
                    if ((usableFlag & 2) == 2) {
                        date += getString(R.string.days_tue);
                    }
                    if ((usableFlag & 4) == 4) {
                        date += getString(R.string.days_wed);
                    }
                    if ((usableFlag & 8) == 8) {
                        date += getString(R.string.days_thu);
                    }
                    if ((usableFlag & 16) == 16) {
                        date += getString(R.string.days_fri);
                    }
                    if ((usableFlag & 32) == 32) {
                        date += getString(R.string.days_sat);
                    }
                    if ((usableFlag & 64) == 64) {
                        date += getString(R.string.days_sun);
                    }
                }
                usableDate.setText(date);
                usableDate.setVisibility(View.VISIBLE);
                usableDateLabel.setVisibility(View.VISIBLE);
            } else {
                usableDate.setVisibility(View.GONE);
                usableDateLabel.setVisibility(View.GONE);
            }

            int limit = feedCursor.getInt(feedCursor.getColumnIndex("limit_no"));
            // A limit_no of 0 reads as no limit; otherwise the number is put into the limit text.
            limitText.setText(limit == 0 ? getString(R.string.limit_nolimit) : getString(R.string.limit_limit, String.valueOf(limit)));

            // Maps Calendar's DAY_OF_WEEK to the useflag bit. Monday (2) gives 2^0 = 1,
            // Saturday (7) gives 2^5 = 32 and Sunday (1) gives 2^6 = 64.
            int currentDay = (int) Math.pow(2, (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
            // Example: on Wednesday DAY_OF_WEEK is 4, (4 + 5) % 7 = 2, so the bit is 4; with
            // useflag 31 the result 31 & 4 = 4 marks today as usable.
            boolean notUseToday = (usableFlag & currentDay) != currentDay;
            if (notUseToday) {
                updateQrVisibility(true);
            }

            if (limited) {
                availableText.setTextColor(Color.RED);
                availableLabel.setTextColor(Color.RED);
            } else {
                availableText.setTextColor(Color.argb(255, 117, 117, 117));
                availableLabel.setTextColor(Color.argb(255, 117, 117, 117));
            }

            // Branch order decides the marker and image: live states first, then limited and
            // unused, expiring soon and unused, used, expired, and finally the normal case.
            // Limited, used and expired coupons load the image in gray and hide the coupon QR.
            if (isActive || isCountdown) {
                loadCouponImage(feedCursor.getString(feedCursor.getColumnIndex("image_url")), false);
                updateQrVisibility(true);
                statusImage.setVisibility(View.GONE);
                statusImage.setImageBitmap(null);
            } else if (!couponUsed && limited) {
                statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_limited_coupon, null));
                loadCouponImage(feedCursor.getString(feedCursor.getColumnIndex("image_url")), true);
                updateQrVisibility(true);
            } else if (isExpiringSoon(expired) && !couponUsed) {
                statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_expiring_coupon, null));
                loadCouponImage(feedCursor.getString(feedCursor.getColumnIndex("image_url")), false);
                setVerifyButton();
                refreshQr();
            } else {
                if (couponUsed) {
                    statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_used_coupon, null));
                    loadCouponImage(feedCursor.getString(feedCursor.getColumnIndex("image_url")), true);
                    updateQrVisibility(true);
                } else {
                    if (isExpired(expired)) {
                        couponExpired = true;
                        statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_expired_coupon, null));
                        loadCouponImage(feedCursor.getString(feedCursor.getColumnIndex("image_url")), true);
                        updateQrVisibility(true);
                    } else {
                        // A coupon received less than 86400 seconds ago gets the new marker;
                        // otherwise the status marker is hidden and cleared.
                        boolean isNew = System.currentTimeMillis() / 1000 < received + 86400;
                        if (isNew && !couponUsed) {
                            statusImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_new_coupon, null));
                        } else {
                            statusImage.setVisibility(View.GONE);
                            statusImage.setImageBitmap(null);
                        }

                        loadCouponImage(feedCursor.getString(feedCursor.getColumnIndex("image_url")), false);
                        setVerifyButton();
                        // Only coupon types 3 and up show the coupon QR here, and its content is
                        // refreshed at once.
                        int type = getCouponType();
                        if (type >= 3) {
                            updateQrVisibility(false);
                            refreshQr();
                        } else {
                            updateQrVisibility(true);
                        }
                    }
                }
            }

            long currentTimestamp = System.currentTimeMillis() / 1000;
            // isBegin is true from begin_date onward; the colors and button text use it to mark
            // coupons that cannot be used yet.
            updateTextColors(couponExpired, couponUsed, isExpiringSoon(expired), limited, notUseToday, currentTimestamp >= useableDate);
            // without an expiry date the coupon lasts one year from receipt
            couponDetails.expiry = (received > 0 && expired <= 0) ? received + 31557600 : expired;
            // beginDate, available and total are copied as stored; bindDetails formats them for
            // the text views.
            couponDetails.beginDate = useableDate;
            couponDetails.available = available;
            couponDetails.total = total;
            return couponDetails;
        }
        return null;
    }

    /**
     * Looks up the card name first in the local cards by card_id and then in the online cards by
     * _id; returns an empty string when neither table has a name.
     */
    private String findCardName(String cardId) {
        ContentResolver contentResolver = getContentResolver();
        String cardName = "";
        Cursor cardCursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{"name"}, " card_id like ? ",
                new String[]{cardId}, null);
        if (cardCursor != null && cardCursor.getCount() > 0) {
            cardCursor.moveToFirst();
            cardName = cardCursor.getString(0);
        }
        if (cardCursor != null) {
            cardCursor.close();
        }
        if (cardName.isEmpty()) {
            Cursor cardOnlineCursor = contentResolver.query(CardProvider.CARDS_ONLINE_URI, new String[]{"name"}, " _id like ? ",
                    new String[]{cardId}, null);
            if (cardOnlineCursor != null && cardOnlineCursor.getCount() > 0) {
                cardOnlineCursor.moveToFirst();
                cardName = cardOnlineCursor.getString(0);
            }
            if (cardOnlineCursor != null) {
                cardOnlineCursor.close();
            }
        }
        return cardName;
    }

    /**
     * Decides whether a feed exists for this coupon and may change feedId. With a sourceId every
     * feed of that coupon is scanned: when feedId is already set any row is enough, otherwise the
     * first unexpired feed with status "A" is chosen, and failing that the most recently created
     * feed. With only a feedId that single row is checked. Returns false when neither id is set or
     * no row matches.
     */
    private boolean hasCoupon() {
        Cursor coupon_cursor = null;
        boolean has_new = false;
        if (sourceId != null) {
            coupon_cursor = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{"feed_id", "expired", "status", "created", "begin_date"}, "source_id like ? ",
                    new String[]{sourceId}, null);
        } else if (feedId != null) {
            coupon_cursor = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{"feed_id", "expired", "status", "created", "begin_date"}, "feed_id like ? ",
                    new String[]{feedId}, null);
        }
        if (coupon_cursor != null) {
            String first_id = null;
            long latest_date = 0;
            coupon_cursor.getCount();
            while (coupon_cursor.moveToNext()) {
                if (feedId != null) {
                    has_new = true;
                    break;
                } else {
                    long expired = coupon_cursor.getLong(coupon_cursor.getColumnIndex("expired"));
                    String status = coupon_cursor.getString(coupon_cursor.getColumnIndex("status"));
                    if (!isExpired(expired) && status.contentEquals("A")) {
                        has_new = true;
                        feedId = coupon_cursor.getString(coupon_cursor.getColumnIndex("feed_id"));
                        break;
                    }
                    // otherwise remember the most recently created coupon
                    long date = coupon_cursor.getLong(coupon_cursor.getColumnIndex("created"));
                    {
                        if (date > latest_date) {
                            latest_date = date;
                            first_id = coupon_cursor.getString(coupon_cursor.getColumnIndex("feed_id"));
                        }
                    }
                }
            }
            // Falls back to the newest feed, so a used or expired coupon can still be shown rather
            // than reported as missing.
            if (!has_new && first_id != null) {
                has_new = true;
                feedId = first_id;
            }
        }
        if (coupon_cursor != null) {
            coupon_cursor.close();
        }

        return has_new;
    }

    /**
     * Hides the coupon content and shows the spinner and message inside the reconnect pane, with
     * the reconnect button hidden; hideProgress and showAllDetails undo it.
     */
    final void showProgress() {

        Log.d("mymy", "showprogress");

        dataLayout.setVisibility(View.GONE);
        shadowImage.setVisibility(View.GONE);
        feedImage.setVisibility(View.GONE);
        statusImage.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressMessage.setVisibility(View.VISIBLE);
        reconnectButton.setVisibility(View.GONE);
        reconnectPane.setVisibility(View.VISIBLE);

    }

    /**
     * Reverses showProgress and also makes contentView visible; it does not touch dataLayout1,
     * which updateQrVisibility controls.
     */
    private void hideProgress() {
        Log.d("mymy", "hidprogress");
        contentView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        progressMessage.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);

        dataLayout.setVisibility(View.VISIBLE);
        shadowImage.setVisibility(View.VISIBLE);
        feedImage.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.VISIBLE);
        reconnectPane.setVisibility(View.GONE);
    }

    /**
     * Compares epoch seconds; a coupon expiring exactly now is not yet expired, and an expiry of 0
     * is always in the past.
     */
    private boolean isExpired(long expired) {
        return System.currentTimeMillis() / 1000 > expired;
    }

    /**
     * True only in the last 604,800 seconds (7 days) before expiry. Example: expiry at now + 86400
     * gives true, at now + 8 days gives false, and an expiry already past gives false.
     */
    private boolean isExpiringSoon(long expired) {
        long currentTimestamp = System.currentTimeMillis() / 1000;
        return currentTimestamp > (expired - 7 * 24 * 3600) && !isExpired(expired);
    }

    /**
     * Sets label colors and visibility from the coupon state and calls updateUseButton for every
     * blocked state; for a usable coupon that has begun, the button set up by setVerifyButton is
     * left alone. Live states hide the expiry row, and only the countdown updates the button at
     * that point.
     */
    private void updateTextColors(boolean expired, boolean couponUsed, boolean expiring, boolean limited, boolean notToday, boolean isBegin) {
        if (isActive || isCountdown) {
            expiredLabel.setVisibility(View.GONE);
            expireText.setVisibility(View.GONE);
            if (isCountdown) {
                updateUseButton(expired, couponUsed, limited, notToday, isBegin);
            }
        } else {
            if (isLive) {
                validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                receivedLabel.setTextColor(Color.argb(255, 117, 117, 117));
            }
            if (couponUsed) {
                expireText.setVisibility(View.VISIBLE);
                expiredLabel.setVisibility(View.VISIBLE);
                validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                receivedLabel.setTextColor(Color.argb(255, 117, 117, 117));
                Drawable img = feedImage.getDrawable();
                AppUtils.toGrayscale(img);
                feedImage.setImageDrawable(img);
                updateUseButton(expired, couponUsed, limited, notToday, isBegin);
            } else {
                if (limited) {
                    updateUseButton(expired, couponUsed, limited, notToday, isBegin);
                } else if (notToday) {
                    updateUseButton(expired, couponUsed, limited, notToday, isBegin);
                }
                expireText.setVisibility(View.VISIBLE);
                expiredLabel.setVisibility(View.VISIBLE);
            }
            if (notToday) {
                usableDate.setTextColor(Color.RED);
                usableDateLabel.setTextColor(Color.RED);
            } else {
                usableDate.setTextColor(Color.argb(255, 117, 117, 117));
                usableDateLabel.setTextColor(Color.argb(255, 117, 117, 117));
            }
        }
        // Expired coupons and active passes get red expiry and duration text; expired ones are
        // grayed, and both end with updateUseButton choosing their button.
        if (expired || isActive) {
            validDateText.setTextColor(Color.argb(255, 117, 117, 117));
            receivedLabel.setTextColor(Color.argb(255, 117, 117, 117));
            expireText.setTextColor(Color.RED);
            durationText.setTextColor(Color.RED);
            expiredLabel.setTextColor(Color.RED);

            if (!isActive) {
                Drawable img = feedImage.getDrawable();
                AppUtils.toGrayscale(img);
                feedImage.setImageDrawable(img);
            }

            updateUseButton(expired, couponUsed, limited, notToday, isBegin);
        } else {
            // A coupon before its begin date keeps its colors but gets the disabled period-limited
            // button.
            if (!isBegin) {
                updateUseButton(expired, couponUsed, limited, notToday, isBegin);
            } else {
                durationText.setTextColor(Color.argb(255, 117, 117, 117));

                if (!couponUsed) {
                    validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                    receivedLabel.setTextColor(Color.argb(255, 117, 117, 117));
                    if (expiring) {
                        // Orange marks a coupon in its last seven days; otherwise the expiry text
                        // stays gray.
                        expireText.setTextColor(Color.argb(255, 255, 102, 0));
                        expiredLabel.setTextColor(Color.argb(255, 255, 102, 0));
                    } else {
                        expireText.setTextColor(Color.argb(255, 117, 117, 117));
                        expiredLabel.setTextColor(Color.argb(255, 117, 117, 117));
                    }
                }
            }
        }
    }

    /**
     * Builds the image URL from the API base, the image path, the account token and the device
     * uuid, and keeps it in imageUrl because the post-use receipt reloads the same image. The load
     * is limited to the screen width and twice that height.
     */
    private void loadCouponImage(String imageUri, boolean gray) {
        ImageLoader imageLoader = ImageLoader.getInstance(this);
        String image_url = String.format(ApiConfig.baseUrl + "%s?token=%s&uuid=%s", imageUri, CardApiClient.getAccountToken(this), CardApiClient.getDeviceUuid(this));
        imageUrl = image_url;

        if (gray) {
            feedImage.setColorFilter(grayscaleFilter);
        } else {
            feedImage.setColorFilter(0);
        }
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        imageLoader.loadWithMode(image_url, feedImage, ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null), outMetrics.widthPixels, outMetrics.widthPixels * 2, 0);
    }

    /**
     * Draws an 800-pixel QR from a colon-separated payload: user info, the first four characters
     * of the device uuid, card id without "OL", source id, feed id and OTP. Example: cardId
     * "OL12", sourceId "5", feedId "99" and OTP "0" give cp:user:uuid4:12:5:99:0.
     */
    private void loadQrCode(String otp, ImageView imageView) {
        imageView.setImageBitmap(QrCodeGenerator.generate(
                String.format(Locale.ENGLISH, "cp:%s:%s:%s:%s:%s:%s", QrCodeGenerator.getUserInfo(this)[0],
                        CardApiClient.getDeviceUuid(this).substring(0, 4),
                        cardId.replace("OL", ""), sourceId, feedId, otp), 800));
    }

    /**
     * Fills dates, counts and duration from loadCouponDetail and then handles any intent data. A
     * scanned "UC" code picks the active feed of its source and, when autoShow is true, opens the
     * use confirm with that code. Without data, a "show" usage request marks the coupon as used on
     * screen.
     */
    private void bindDetails(boolean autoShow) {
        CouponDetails couponDetails = loadCouponDetail();
        if (couponDetails != null) {
            String validDate = AppUtils.formatDateTime(couponDetails.beginDate, getResources().getConfiguration().locale);
            validDateText.setText(validDate);
            validDate = AppUtils.formatDateTime(couponDetails.expiry, getResources().getConfiguration().locale);
            expireText.setText(validDate);

            availableText.setText(AppUtils.formatNumber(this, couponDetails.available));
            // The count badge is hidden for 0 or 1 coupons, shows the number from 2 to 9 and shows
            // "9+" for 10 or more.
            if (couponDetails.available <= 1) {
                couponCountText.setVisibility(View.GONE);
            } else {
                couponCountText.setVisibility(View.VISIBLE);
                if (couponDetails.available < 10) {
                    couponCountText.setText(String.valueOf(couponDetails.available));
                } else {
                    couponCountText.setText(Html.fromHtml("9+"));
                }
            }

            totalText.setText(AppUtils.formatNumber(this, couponDetails.total));
        }
        // Passes show the start time in the valid-date field, red while counting down, and the end
        // time or duration text in the duration row; other coupons hide the duration block.
        if (isLive) {
            if (isActive || isCountdown) {
                if (isCountdown) {
                    validDateText.setTextColor(Color.RED);
                } else {
                    validDateText.setTextColor(Color.argb(255, 117, 117, 117));
                }

                validDateText.setText(AppUtils.formatDateTime((int) liveBegin, getResources().getConfiguration().locale));
            }
            durationLabel.setText(getString(R.string.pass_duration));
            if (isActive) {
                durationText.setText(getString(R.string.pass_util) + " " + AppUtils.formatDateTime((int) liveEnd, Locale.getDefault()));
            } else {
                durationText.setText(durationString);
            }
        } else {
            durationBlock.setVisibility(View.GONE);
        }

        String otp = null;
        if (intent != null) {

            Uri scanData = intent.getData();
            if (scanData != null) {
                String code = scanData.toString().replace("ldcd://", "");
                Log.d("query qr", code);
                String coupon[] = code.split(":");
                if (coupon[1].equals("UC")) {
                    String source_relation = String.valueOf(Integer.valueOf(coupon[3]));
                    ContentResolver contentResolver = getContentResolver();
                    Cursor cursor = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{
                                    "feed_id"}, "source_id like ? AND status like ?",
                            new String[]{source_relation, "A"}, null);
                    if (cursor != null) {
                        // The loop keeps the last active feed of that source, and the OTP variable
                        // briefly holds that feed id.
                        while (cursor.moveToNext()) {
                            otp = cursor.getString(0);
                        }
                    }
                    feedId = otp;

                    // No active feed for the scanned coupon means nothing can be used, so the user
                    // is told and the activity ends when they press OK.
                    if (feedId == null) {
                        String msg = getResources().getString(R.string.activity_coupon_alert_no_coupon);
                        String okString = getResources().getString(R.string.ok);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                        alertBuilder.setMessage(msg).setCancelable(false).setPositiveButton(okString, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                finish();
                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                        return;
                    } else {
                        // The whole scanned code, not the feed id, becomes the code sent to
                        // UseCouponTask.
                        otp = code;
                    }
                }
            } else {
                if (showUsage != null && showUsage.contentEquals("show")) {
                    // Cleared first so that this branch runs once; a pass is re-fetched, while a
                    // normal coupon is drawn as used and gray with every other blocking flag
                    // false.
                    showUsage = null;
                    if (isLive) {
                        fetchCoupon(false);
                    } else {
                        statusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_marker_used_coupon));
                        Drawable img = feedImage.getDrawable();
                        AppUtils.toGrayscale(img);
                        feedImage.setImageDrawable(img);
                        long now = System.currentTimeMillis() / 1000;
                        updateTextColors(false, true, false, false, false, false);
                    }
                }
            }
        }
        // onCreate binds cached data with autoShow false, so the confirm for a scanned code opens
        // only after the server refresh calls this with true.
        if (otp != null && autoShow) {
            showUseConfirm(otp, 1);
        }
    }

    private void showAllDetails() {
        Log.d("mymy", "showalldetail");
        contentView.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.VISIBLE);
        shadowImage.setVisibility(View.VISIBLE);
        feedImage.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        progressMessage.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
        reconnectPane.setVisibility(View.GONE);
    }

    /**
     * Asks the user to confirm using the coupon; type 0 runs UseCouponNoQrTask with the card,
     * coupon and feed ids, and any other type runs UseCouponTask with the scanned code. A used or
     * expired coupon gets a message instead, and the activity closes on OK.
     */
    private void showUseConfirm(final String code, final int type) {
        if (!couponUsed && !couponExpired) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (type == 0) {
                                Bundle params = new Bundle();
                                params.putString("card_id", cardId);
                                params.putString("coupon_id", sourceId);
                                params.putString("feed_id", feedId);
                                // appContext is this activity, so the cast gives the same callback
                                // and the result comes back to onPostExecute.
                                UseCouponNoQrTask asyncTask = new UseCouponNoQrTask(appContext, (BaseBundleTask.TaskCallback) appContext);
                                if (taskFragment != null) {
                                    // Set before the task starts so onPreExecute sees it and shows
                                    // the verifying dialog.
                                    verifying = true;
                                    taskFragment.executeTask(params, asyncTask);
                                }
                            } else {
                                Bundle params = new Bundle();
                                params.putString("code", code);
                                if (feedId != null) {
                                    params.putString("feed_id", feedId);
                                }
                                UseCouponTask asyncTask = new UseCouponTask(appContext, (BaseBundleTask.TaskCallback) appContext);
                                if (taskFragment != null) {
                                    verifying = true;
                                    taskFragment.executeTask(params, asyncTask);
                                }
                            }
                            // Clears the scanned data so later rebinds from fetchCoupon do not
                            // handle the same code again and open a second confirm.
                            intent.setData(null);

                            break;
                    }

                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String confirmMessage = getResources().getString(R.string.activity_coupon_alert_confirm_using_coupon);
            if (isLive) {
                confirmMessage = getResources().getString(R.string.activity_coupon_alert_confirm_using_live, durationString);
            }
            // Any confirm still open is closed first so only one confirm dialog is shown at a
            // time.
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = builder.setMessage(Html.fromHtml(confirmMessage)).setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
        } else {
            // Used takes priority over expired when choosing the message.
            String msg = couponUsed ? getResources().getString(R.string.activity_coupon_alert_no_coupon) : getResources().getString(R.string.activity_coupon_alert_coupon_expired);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    }

    /**
     * Lists the usage entries and, for an active pass, redraws the live QR from each entry whose
     * usage status is "L" in any case; the first character of its code is dropped for the OTP, so
     * "A9F3" gives "9F3". If several entries match, the last one wins.
     */
    private void showUsageHistory(List<CouponUsage> coupons) {
        usageList.removeAllViewsInLayout();
        usageList.setVisibility(View.VISIBLE);
        usageTitle.setVisibility(View.VISIBLE);
        usageList.setLayoutManager(new LinearLayoutManager(this));
        usageList.setAdapter(new CouponUsageAdapter(this, coupons));
        for (CouponUsage coupon : coupons) {
            if (isActive && coupon.usageStatus.equalsIgnoreCase("L")) {
                livePassText.setText("Ref:" + coupon.code);
                loadQrCode(coupon.code.substring(1), qrLiveImage);
            }
        }
    }

    /**
     * Builds the card thumbnail URL as base, thumb id, whole screen density and image update time,
     * adding "?level=" unless the level is null, empty or "0". Example: density 2.75 gives 2 in
     * the path. The card row for cardId must exist because the cursor is read without a row check.
     */
    private String buildImageUrl() {
        float density = getResources().getDisplayMetrics().density;
        Cursor cursor = contentResolver.query(CardProvider.CARDS_URI, new String[]{
                        "level_id", "img_update", "name", "status",
                        "card_type", "thumb_id", "unread_feeds", "card_id",
                        "card_description", "pin", "created", "expire_date", "nears",

                }, "card_id like ?",
                new String[]{cardId}, null);
        cursor.moveToFirst();
        String levelId = cursor.getString(cursor.getColumnIndex("level_id"));
        String thumbnailId = cursor.getString(cursor.getColumnIndex("thumb_id"));
        String thumbnailTime = cursor.getString(cursor.getColumnIndex("img_update"));
        StringBuilder b = new StringBuilder();
        b.append(ApiConfig.baseUrl);
        b.append(thumbnailId);
        b.append("/");
        b.append((int) density);
        b.append("/");
        b.append(thumbnailTime);
        String url = b.toString();
        if (levelId != null && !levelId.isEmpty() && !levelId.contentEquals("0")) {
            b = new StringBuilder();
            b.append(url);
            b.append("?level=");
            b.append(levelId);
            url = b.toString();
        }
        return url;
    }

    /**
     * Static helper that works on the given activity. On success it builds a receipt view, saves
     * it to the gallery when storage permission allows, and shows a custom dialog with the code
     * and its QR. On failure only the dialog is shown.
     */
    static void showUseResult(final CouponActivity activity, boolean success, String code, Bitmap couponBitmap) {
        int usedDate = (int) (System.currentTimeMillis() / 1000);
        String title;
        String msg;
        String done;
        if (success) {
            title = activity.getResources().getString(R.string.activity_coupon_alert_use_coupon_successful_title);
            msg = activity.getResources().getString(R.string.activity_coupon_alert_use_coupon_successful_msg);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
            View couponUsedView = inflater.inflate(R.layout.coupon_used, null);
            ImageView cardImage = (ImageView) couponUsedView.findViewById(R.id.img_card);
            TextView cardNameLabel = (TextView) couponUsedView.findViewById(R.id.tv_card_name);
            TextView usedDateLabel = (TextView) couponUsedView.findViewById(R.id.tvDate);
            TextView couponDetail = (TextView) couponUsedView.findViewById(R.id.tv_description_detail);
            TextView customerName = (TextView) couponUsedView.findViewById(R.id.tv_customer_name);
            ImageView couponImage = (ImageView) couponUsedView.findViewById(R.id.img_coupon);
            TextView couponCode = (TextView) couponUsedView.findViewById(R.id.tv_coupon_code);
            ImageView qrCode = (ImageView) couponUsedView.findViewById(R.id.img_qrcode);

            Bitmap qrBitmap = QrCodeGenerator.generate("" + code, 800);
            qrCode.setImageBitmap(qrBitmap);
            couponDetail.setText(activity.detailText.getText());
            couponImage.setImageBitmap(couponBitmap);
            ImageLoader imageLoader = ImageLoader.getInstance(activity);
            float density = activity.getResources().getDisplayMetrics().density;
            if (activity.thumbnailBitmap == null) {
                // Without a cached thumbnail the card image is loaded at 90 by 56 dp; at density 3
                // that is 270 by 168 pixels.
                imageLoader.loadPlaceholder(activity.buildImageUrl(), cardImage, R.drawable.card_thumbnail_loading, (int) (90 * density), (int) (56 * density), 2);
            } else {
                cardImage.setImageBitmap(activity.thumbnailBitmap);
            }
            cardNameLabel.setText(activity.cardName);
            couponCode.setText(code);
            customerName.setText(AppUtils.getUsername(activity));
            usedDateLabel.setText(AppUtils.formatDateTime(usedDate, activity.getResources().getConfiguration().locale));

            // With permission the receipt is saved now. If a rationale is due, a snackbar is shown
            // instead. Otherwise the view and code are kept so onRequestPermissionsResult can save
            // them once request 1247 is granted.
            int hasWriteStoragePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                AppUtils.captureViewToGallery(activity, activity.contentView, couponUsedView, activity.getString(R.string.savereceipt), activity.cardId, "Saved an image for transaction " + code + "(used coupon)");
            } else {
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AppUtils.showSettingsSnackbar(activity.findViewById(R.id.content), "For save image please enable storage permission", activity);
                } else {
                    activity.receiptView = couponUsedView;
                    activity.receiptCode = code;
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1247);
                }
            }

            msg = code != null ? String.format(msg, "<br>\n<p><b>CODE : </b><b>" + code + "</b></p>") : String.format(msg, " ");
            done = activity.getResources().getString(R.string.done);
        } else {
            title = activity.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_title);
            msg = activity.getResources().getString(R.string.activity_coupon_alert_use_coupon_fail_msg);
            done = activity.getResources().getString(R.string.cancel);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_custom_alert_layout, null);
        final ImageView image_alert_qrcode = (ImageView) layout.findViewById(R.id.image_alert_qrcode);
        builder.setView(layout);

        if (code != null)
            image_alert_qrcode.setImageBitmap(QrCodeGenerator.generate(code, 800));

        activity.successDialog = builder.create();
        // A transparent window background lets the custom layout draw its own dialog shape.
        activity.successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity.successDialog.show();

        TextView textviewMessage = (TextView) activity.successDialog.findViewById(R.id.tv_were_success);
        textviewMessage.setText(activity.getText(R.string.used_coupon_successfully));

        TextView textview_code = (TextView) activity.successDialog.findViewById(R.id.tv_coupon_code_use);
        textview_code.setText("Code: " + code);

        Button button_done = (Button) activity.successDialog.findViewById(R.id.bt_done);
        // The done button gets a CouponUsedMarkerListener, which is given the activity and the
        // success flag.
        button_done.setOnClickListener(new CouponUsedMarkerListener(activity, success));

        activity.detailText = (TextView) activity.findViewById(R.id.item_coupon_detail);
    }

    /**
     * Requests fresh coupon details for the card, preferring feedId, then sourceId, then an empty
     * id; nothing is sent when cardId is null. A silent call keeps the current view, and the
     * result arrives in onPostExecute as "getcoupondetail".
     */
    protected void fetchCoupon(boolean silent) {
        if (!silent) {
            showProgress();
        }

        String id = null;
        if (feedId != null) {
            id = feedId;
        } else if (sourceId != null) {
            id = sourceId;
        } else {
            id = "";
        }

        Bundle params = new Bundle();
        if (cardId != null) {
            params.putString("card_id", cardId);
            params.putString("coupon_id", id);

            CouponDetailTask task = new CouponDetailTask(this, this);
            if (taskFragment != null) {
                taskFragment.executeTask(params, task);
            }
        }
    }

    /**
     * Redraws the QR with the OTP "0", into the live image for an active pass and otherwise into
     * the coupon image, hiding the live image in that case.
     */
    protected void refreshQr() {
        if (isActive) {
            loadQrCode("0", qrLiveImage);
            qrLiveImage.setVisibility(View.VISIBLE);
        } else {
            loadQrCode("0", qrCouponImage);
            qrLiveImage.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the web view for the card id that AppUtils returns, with the "OL" prefix removed and
     * view 0, and closes this activity.
     */
    public void openWebView() {
        final String cardId = AppUtils.getCardId(this);
        final Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra.id", cardId.replace("OL", ""));
        intent.putExtra("extra.view", 0);
        startActivity(intent);
        finish();
    }

    /**
     * Skipped while finishing; dismissing a dialog whose window is no longer attached throws
     * IllegalArgumentException, which is logged instead of crashing.
     */
    public void dismisProgress() {
        if (!isFinishing()) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String result = extras.getString("result");
                if (!result.contains("ybatqbpneq")) {
                    result = result.replace("ldcd://UC", "ldcd://ybatqbpneq:UC");
                }
                if (result.startsWith("ldcd://ybatqbpneq:UC")) {
                    String code = result.replace("ldcd://", "");
                    String codes[] = code.split(":");
                    if (String.valueOf(Integer.valueOf(codes[3])).contentEquals(sourceId)) {
                        showUseConfirm(code, 1);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_coupon_alert_incorrect_coupon), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_coupon_alert_incorrect_coupon), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
    }

    @Override
    public void onCancelled() {
        dismisProgress();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Routes the launch. An "LI" deep link goes to the card list, the web view or the login
     * screen. Otherwise a sign-in token is required, the retained TaskFragment is set up, and the
     * coupon is found from saved state, extras or a scanned code. Cached data is shown at once
     * when found, and a server fetch always follows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        final String accountToken = CardApiClient.getAccountToken(this);
        intent = getIntent();
        boolean handled = false;
        if (intent != null) {
            Uri lineDeepLink = intent.getData();
            if (lineDeepLink != null) {
                // "LI:" becomes "LI/" so the text parses with "LI" as host and the rest as path,
                // which supplies the username for login.
                lineDeepLink = Uri.parse(lineDeepLink.toString().replace("LI:", "LI/"));
                Log.d("mymy uri", lineDeepLink.toString());

                if (lineDeepLink.getHost().contentEquals("LI")) {
                    handled = true;
                    AccountManager am = AccountManager.get(this);
                    Account[] accounts = am.getAccountsByType(getResources().getString(R.string.account_type));
                    if (accounts.length > 0) {
                        if (!AppUtils.isDebugShop(this)) {
                            startActivity(new Intent(this, MycardsActivity.class));
                            finish();
                        } else {
                            openWebView();
                        }
                    } else {
                        Intent lineIntent = new Intent(this, LoginActivity.class);
                        lineIntent.putExtra("username", lineDeepLink.getPath().substring(1));
                        startActivity(lineIntent);
                        finish();
                    }
                }
            }
        }
        if (!handled) {
            // A token shorter than 5 characters counts as not signed in.
            if (accountToken == null || accountToken.length() < 5) {
                AppUtils.showCustomToast("You are not signed in.", this);
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
            } else {
                contentResolver = getContentResolver();

                final FragmentManager fm = getSupportFragmentManager();
                // The fragment is looked up by tag first, so after recreation the same
                // TaskFragment and its running tasks are reused instead of adding a second one.
                taskFragment = (TaskFragment) fm.findFragmentByTag("task");
                if (taskFragment == null) {
                    taskFragment = new TaskFragment();
                    fm.beginTransaction().add(taskFragment, "task").commit();
                }

                setContentView(R.layout.activity_coupon);

                Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
                setSupportActionBar(toolbar);

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                Log.d("init qr", "yoyo inint" + feedId);

                // feedId is always null in a new instance, so ids come from saved state when
                // restoring and from intent extras otherwise.
                if (feedId == null) {
                    if (savedInstanceState != null) {
                        feedId = savedInstanceState.getString("feedid");
                        sourceId = savedInstanceState.getString("sourceid");
                        cardId = savedInstanceState.getString("cardid");
                    } else {
                        Log.d("init qr", "yoyo inint2");
                        Intent qrIntent = getIntent();
                        feedId = qrIntent.getStringExtra("feedid");
                        sourceId = qrIntent.getStringExtra("sourceid");
                        cardId = qrIntent.getStringExtra("cardid");

                        if (feedId == null) {
                            Log.d("init qr", "yoyo inint3");
                            Uri lineUri = qrIntent.getData();
                            String code = null;
                            if (lineUri != null) {
                                final String scheme = getString(R.string.default_scheme);
                                code = lineUri.toString().replace("ldcd://", "");
                                // The app's own scheme and "://" are removed, so only the code
                                // text remains.
                                if (code.startsWith(scheme)) {
                                    code = code.replace(scheme, "").replace("://", "");
                                }
                                // An empty or one-character code cannot name anything, so the user
                                // goes to the card list, or to the web view for a debug shop.
                                if (code.length() <= 1) {
                                    if (AppUtils.isDebugShop(this)) {
                                        openWebView();
                                    } else {
                                        final Intent mCardsIntent = new Intent(getApplicationContext(), MycardsActivity.class);
                                        startActivity(mCardsIntent);
                                        finish();
                                    }
                                } else {
                                    // The marker prefix is added when missing so that index 1 is
                                    // always the code type, matching onActivityResult.
                                    if (!code.contains("ybatqbpneq")) {
                                        code = "ybatqbpneq:" + code;
                                    }
                                    Log.d("init qr", "yoyo inint31" + ":" + code);
                                    String[] codes = code.split(":");
                                    Log.d("init qr", "yoyo inint4" + ":" + codes[1]);
                                    if (codes[1].equals("UC")) {
                                        Log.d("init qr", "yoyo inint40");
                                        sourceId = String.valueOf(Integer.valueOf(codes[3]));
                                        // Example: codes[2] "C0015" gives "OL15" after dropping
                                        // its first character and parsing 15; feedId stays null,
                                        // so the lookup below picks an active feed of that source.
                                        cardId = "OL" + String.valueOf(Integer.valueOf(codes[2].substring(1)));
                                    } else if (codes[1].equals("TK")) {
                                        String serial = codes[2];
                                        // A ticket code adds points on the server with no card id;
                                        // the result arrives in onPostExecute as "addpointticket".
                                        AddPointTicketTask task = new AddPointTicketTask(this, this);
                                        Bundle params = new Bundle();
                                        params.putString("serial", serial);
                                        params.putString("cardId", null);
                                        if (taskFragment != null) {
                                            taskFragment.executeTask(params, task);
                                        }
                                    } else if (codes[1].equals("MC")) {
                                        Log.d("init qr", "yoyo inint41");
                                        // Card-info codes open the card's information screen and
                                        // close this one.
                                        String cardIdString = codes[2].substring(1);
                                        int cardIdInt = Integer.valueOf(cardIdString);
                                        Intent intent = new Intent(this, InformationActivity.class);
                                        intent.putExtra("cardid", "OL" + cardIdInt);
                                        intent.putExtra("flag", false);
                                        intent.putExtra("fromurl_arg", true);
                                        startActivity(intent);
                                        finish();
                                    } else if (codes[1].equals("PC")) {
                                        Log.d("init qr", "yoyo inint42");

                                        String cardIdString = codes[2].substring(1);
                                        int cardIdInt = Integer.valueOf(cardIdString);

                                        String cardIdValue = "OL" + cardIdInt;
                                        String otpString = codes[5];

                                        PrivateCardSubscribeTask task = new PrivateCardSubscribeTask(this, this);
                                        Bundle params = new Bundle();
                                        params.putString("CardID", cardIdValue);
                                        params.putString("otp", otpString);
                                        SharedPreferences prefs = PreferenceManager
                                                .getDefaultSharedPreferences(this);

                                        // The card id is stored before the subscribe task runs;
                                        // commit writes it synchronously.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("cardid", cardIdValue);
                                        editor.commit();
                                        if (taskFragment != null) {
                                            taskFragment.executeTask(params, task);
                                        }
                                    } else if (codes[1].equals("UD")) {
                                        // Detail codes open the web view at view 6, and an already
                                        // running WebActivity is told to load the same card and
                                        // detail as well.
                                        CreditsActivity.resumed = true;
                                        Log.d("init qr", "yoyo inint43");
                                        String cardIdString = codes[2].substring(1);
                                        int cardIdInt = Integer.valueOf(cardIdString);

                                        String cardIdValue = "OL" + cardIdInt;
                                        String detailId = codes[3];
                                        Intent intent = new Intent(this, WebActivity.class);
                                        intent.putExtra("extra.id", cardIdValue.replace("OL", ""));
                                        intent.putExtra("extra.view", 6);
                                        intent.putExtra("extra.detail_id", detailId);
                                        if (WebActivity.currentInstance != null) {
                                            WebActivity.currentInstance.loadCard(cardIdValue.replace("OL", ""), detailId, 6);
                                        }
                                        startActivity(intent);
                                        finish();
                                    } else if (codes[1].equals("SO")) {
                                        String cardIdString = codes[2].substring(1);
                                        int cardIdInt = Integer.valueOf(cardIdString);
                                        // Unlike the other branches, this id has no "OL" prefix
                                        // before going to the web view at view 3.
                                        String cardIdValue = String.valueOf(cardIdInt);
                                        String detailId = codes[3];
                                        Intent intent = new Intent(this, WebActivity.class);

                                        intent.putExtra("extra.id", cardIdValue);
                                        intent.putExtra("extra.view", 3);
                                        intent.putExtra("extra.detail_id", detailId);
                                        if (WebActivity.currentInstance != null) {
                                            WebActivity.currentInstance.loadCard(cardIdValue, detailId, 3);
                                        }
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }
                        }

                    }
                }
                if (showUsage == null) {
                    Log.d("mymy inittial showusate", "yoyot");
                    // Read only when not already set, so the usage request comes from the
                    // launching intent.
                    showUsage = getIntent().getStringExtra("showusage");
                }

                dataLayout = findViewById(R.id.coupon_data_layout);
                dataLayout1 = findViewById(R.id.coupon_data_layout1);
                usableDate = (TextView) findViewById(R.id.usable_date);
                usableDateLabel = (TextView) findViewById(R.id.usable_date_label);
                limitText = (TextView) findViewById(R.id.limit);
                reconnectPane = findViewById(R.id.reconnect_pane);
                feedImage = (ImageView) findViewById(R.id.item_feed_image);
                statusImage = (ImageView) findViewById(R.id.iv_coupon_status);
                shadowImage = (ImageView) findViewById(R.id.item_coupon_shadow);
                contentView = findViewById(R.id.content);
                validDateText = (TextView) findViewById(R.id.item_feed_validdate);
                totalText = (TextView) findViewById(R.id.item_total_text);
                availableText = (TextView) findViewById(R.id.item_available_text);
                availableLabel = (TextView) findViewById(R.id.tv_available_label);
                couponCountText = (TextView) findViewById(R.id.coupon_count);
                receivedLabel = (TextView) findViewById(R.id.tv_received_label);
                expireText = (TextView) findViewById(R.id.item_feed_expire);
                expiredLabel = (TextView) findViewById(R.id.tv_expired_label);
                durationText = (TextView) findViewById(R.id.item_feed_duration);
                durationLabel = (TextView) findViewById(R.id.tv_duration_label);
                durationBlock = findViewById(R.id.tv_duration_block);
                usageList = (RecyclerView) findViewById(R.id.list_usage_history);
                usageTitle = (TextView) findViewById(R.id.usage_title);

                detailText = (TextView) findViewById(R.id.item_coupon_detail);

                verifyButton = (Button) findViewById(R.id.item_feed_button_verify);
                liveButton = findViewById(R.id.item_feed_button_live);
                progressView = findViewById(R.id.activity_coupon_progress);
                progressMessage = (TextView) findViewById(R.id.activity_coupon_msg);
                qrCouponImage = (ImageView) findViewById(R.id.qr_coupon);
                qrLiveImage = (ImageView) findViewById(R.id.qr_live);
                livePassText = (TextView) findViewById(R.id.live_pass);
                reconnectButton = (Button) findViewById(R.id.activity_coupon_reconnect);

                // The reconnect button gets a CouponActionClickListener bound to this activity.
                reconnectButton.setOnClickListener(new CouponActionClickListener(this));

                // A quick local check like hasCoupon but without the newest-feed fallback: found
                // only when a given feedId has a row or the source has an unexpired feed with
                // status "A".
                Cursor c = null;
                if (feedId != null) {
                    c = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{"feed_id",
                                    "expired", "status"}, "feed_id like ? ",
                            new String[]{feedId}, null);
                } else if (sourceId != null) {
                    c = contentResolver.query(CardProvider.COUPON_FEEDS_URI, new String[]{"feed_id",
                                    "expired", "status"}, "source_id like ? ",
                            new String[]{sourceId}, null);
                }
                boolean found = false;
                if (c != null) {
                    while (c.moveToNext()) {
                        if (feedId != null) {
                            found = true;
                            break;
                        } else {
                            long expired = c.getLong(c.getColumnIndex("expired"));
                            String status = c.getString(c.getColumnIndex("status"));
                            if (!isExpired(expired) && status.contentEquals("A")) {
                                feedId = c.getString(c.getColumnIndex("feed_id"));
                                found = true;
                                break;
                            }
                        }
                    }
                }
                if (c != null) {
                    c.close();
                }
                // With cached data the coupon is shown at once without the confirm and refreshed
                // silently; otherwise the spinner stays until the server answers.
                if (found) {
                    getSupportActionBar().setTitle(R.string.coupon_name);
                    bindDetails(false);
                    fetchCoupon(true);

                } else {
                    fetchCoupon(false);
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow closes the screen with the same slide animation as back.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressUpdate(Bundle value) {

    }

    /**
     * Dispatches every task result by its "task" key. For coupon details it rebinds with autoShow
     * true and lists usage history. It also handles point tickets, OTP refreshes, coupon use and
     * private card subscription.
     */
    @Override
    public void onPostExecute(Object result) {
        Bundle res = (Bundle) result;
        String task = res.getString("task");
        if (task.contentEquals("getcoupondetail")) {
            boolean status = res.getBoolean("status");
            if (status) {
                // hasCoupon can switch feedId to the best feed of the coupon before rebinding.
                boolean have_current = hasCoupon();
                if (have_current) {
                    hideProgress();
                    dismisProgress();
                    bindDetails(true);
                    showAllDetails();
                    final String discountCodesData = res.getString("data");
                    if (discountCodesData != null) {
                        try {
                            JSONArray couponUse = new JSONArray(discountCodesData);
                            int count = couponUse.length();
                            // The history list appears only for a non-empty array; a parse error
                            // leaves the coupon shown without history.
                            if (count > 0) {
                                ArrayList<CouponUsage> coupons = new ArrayList<>(count);
                                for (int i = 0; i < count; i++) {
                                    CouponUsage coupon = new CouponUsage();
                                    JSONObject couponJson = couponUse.getJSONObject(i);
                                    coupon.code = couponJson.getString("code");
                                    coupon.used = couponJson.getInt("used");
                                    coupon.received = couponJson.getInt("received");
                                    coupon.expired = couponJson.getInt("expired");
                                    coupon.status = couponJson.getString("status");
                                    coupon.usageStatus = couponJson.getString("usage_status");
                                    coupons.add(coupon);
                                }
                                showUsageHistory(coupons);
                            }
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.showCustomToast("Not have this coupon", this);
                    dismisProgress();
                    hideProgress();
                    finish();
                }
            } else {
                dismisProgress();
                hideProgress();
                int code = res.getInt("code");
                // Code 252 comes with a server message in "MSG", which is shown before the screen
                // closes.
                if (code == 252) {
                    String msg = res.getString("MSG");
                    AppUtils.showCustomToast(msg, this);
                    finish();
                } else {
                    // Other failures fall back to cached data; with none, an error dialog and the
                    // reconnect pane are shown instead of the spinner.
                    boolean have_current = hasCoupon();
                    if (have_current) {
                        hideProgress();
                        bindDetails(true);
                        showAllDetails();
                    } else {
                        AppUtils.showErrorDialog(getString(R.string.MSG_NETWORK_ERROR), CouponActivity.this);
                        progressMessage.setText(getString(R.string.loading));
                        dataLayout.setVisibility(View.GONE);
                        dataLayout1.setVisibility(View.GONE);
                        shadowImage.setVisibility(View.GONE);
                        feedImage.setVisibility(View.GONE);
                        statusImage.setVisibility(View.GONE);
                        progressView.setVisibility(View.GONE);
                        progressMessage.setVisibility(View.GONE);
                        reconnectButton.setVisibility(View.VISIBLE);
                        reconnectPane.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (task.contentEquals("addpointticket")) {
            boolean status = res.getBoolean("status");
            if (status) {
                String cardIdString;
                cardIdString = res.getString("card_id");
                AppUtils.showDialogWithListener(getString(R.string.add_point_success_alert,
                        res.get("new"), findCardName(cardIdString)), this, new PointListClickListener(cardIdString));
                String UPDATE_CARD = getString(R.string.action_update_card);
                // The online cards are marked changed, a manual expedited sync is requested on the
                // first account of the app's type, and an update-card broadcast is sent so other
                // screens refresh.
                getContentResolver().notifyChange(CardProvider.CARDS_ONLINE_URI, null);
                AccountManager am = AccountManager.get(this);
                Account[] accounts = am.getAccountsByType(getResources().getString(R.string.account_type));
                if (accounts.length > 0) {
                    Bundle extras = new Bundle();
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    ContentResolver.requestSync(accounts[0], getResources().getString(R.string.account_authority), extras);
                }
                Intent intent = new Intent();
                intent.setAction(UPDATE_CARD);
                intent.addCategory(getString(R.string.account_authority));
                sendBroadcast(intent);
            } else {
                String msg = res.getString("msg");
                AppUtils.showDialogWithListener(msg, this, this);
            }
        } else if (task.contentEquals("couponotp")) {
            dismisProgress();
            hideProgress();
            boolean status = res.getBoolean("status");
            if (status) {
                String otpString = res.getString("otp");
                // A server OTP redraws only the coupon QR; an active pass keeps its live QR.
                if (!isActive) {
                    loadQrCode(otpString, qrCouponImage);
                }
            }

        } else if (task.contentEquals("UseCoupon") || task.contentEquals("UseCouponNoQr")) {
            dismisProgress();
            hideProgress();
            verifying = false;
            boolean status = res.getBoolean("status");
            String msg = res.getString("msg");
            String transactionId = res.getString("transaction_id");
            int code = res.getInt("code");
            // Code 200 counts as a successful use. The available count is lowered locally and the
            // row is marked "U" once none remain. loadCouponDetail must return a row here, since
            // the result is used without a null check.
            if (code == 200) {
                CouponDetails coupon = loadCouponDetail();

                coupon.available -= 1;
                couponUsed = coupon.available <= 0;

                try {
                    String where = "feed_id=?";
                    ContentValues values = new ContentValues();
                    if (coupon.available <= 0) {
                        values.put("status", "U");
                    }
                    values.put("avaiable", coupon.available);
                    contentResolver.update(CardProvider.COUPON_FEEDS_URI, values, where, new String[]{feedId});
                } catch (Exception e) {
                }

                if (imageUrl != null) {
                    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                    Long version = remoteConfig.getLong("image_version");
                    RequestOptions options = new RequestOptions();
                    // The signature carries the remote config image_version, so a new version
                    // gives a new cache key and the thumbnail is fetched again.
                    options = options.signature(new MediaStoreSignature("image", version, 0)).transform(new CardImageTransformation(this));
                    // The receipt needs both images: this load stores the card thumbnail, its
                    // callback loads the coupon image, and that callback shows the result. If
                    // imageUrl is null or either load fails, the result dialog is not shown.
                    Glide.with(this).asBitmap().apply(options).load(buildImageUrl()).into(new ThumbnailLoadCallback(this, status, transactionId));
                }
                AppUtils.broadcastAction(appContext, "updatecoupon");

                fetchCoupon(true);
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                msg = msg == null ? getString(R.string.activity_coupon_alert_error_using_coupon) : msg;
                dismisProgress();
                hideProgress();
                // The error dialog uses a DialogDismissListener bound to this activity for its OK
                // button.
                builder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogDismissListener(this));
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else if (task.contentEquals("privatecardsub")) {
            String msg = res.getString("msg");
            int code = res.getInt("code");
            if (code == 200) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                // Success and failure use different listeners on the same kind of message dialog,
                // both bound to this activity.
                alertBuilder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new CouponDialogConfirmListener(this));
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new CouponDialogCloseListener(this));
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Opens the point list for the card that received points, without keeping it in history, and
     * closes this screen.
     */
    class PointListClickListener implements DialogInterface.OnClickListener {
        private String cardId;

        PointListClickListener(String cardId) {
            this.cardId = cardId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(appContext, PointList.class);
            i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.putExtra("card_id", cardId);
            startActivity(i);
            finish();
        }
    }

    /**
     * First step of the post-use receipt: keeps the loaded card thumbnail in thumbnailBitmap,
     * where showUseResult uses it, then loads the coupon image from imageUrl.
     */
    class ThumbnailLoadCallback extends SimpleTarget {
        boolean success;
        String transactionId;
        Context context;

        public ThumbnailLoadCallback(Context context, boolean success, String transactionId) {
            this.success = success;
            this.transactionId = transactionId;
            this.context = context;
        }

        @Override
        public void onResourceReady(Object resource, Transition transition) {
            thumbnailBitmap = (Bitmap) resource;
            RequestOptions options = new RequestOptions();
            options = options.transform(new CardImageTransformation(context));
            Glide.with(context).asBitmap().load(imageUrl).into(new CouponImageCallback(success, transactionId));
        }
    }

    /**
     * Last step of the receipt chain; code holds the transaction id, which showUseResult prints
     * and encodes as a QR.
     */
    class CouponImageCallback extends SimpleTarget {
        boolean success;
        String code;

        public CouponImageCallback(boolean success, String code) {
            this.success = success;
            this.code = code;
        }

        @Override
        public void onResourceReady(Object resource, Transition transition) {
            showUseResult(CouponActivity.this, success, code, (Bitmap) resource);
        }
    }

    @Override
    public void onAllFinished() {

    }

    @Override
    public void onAttatchAgain() {

    }

    /**
     * One entry of the usage history, filled from the JSON keys of the same names; a usageStatus
     * of "L" marks the entry whose code feeds the live QR.
     */
    public class CouponUsage {
        public int used;
        public int received;
        public int expired;
        public String code;
        public String status;
        public String usageStatus;
    }

    /**
     * Values returned by loadCouponDetail: expiry and beginDate in epoch seconds, and the coupon
     * counts as stored in the row.
     */
    class CouponDetails {
        int expiry;
        int beginDate;
        int total;
        int available;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1247: {
                // An empty result array, as when the request is interrupted, is ignored without
                // saving or warning.
                if (grantResults == null || grantResults.length == 0) {
                    return;
                }
                // Saves the receipt view and code kept by showUseResult when permission was asked
                // for.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.captureViewToGallery(this, contentView, receiptView, getString(R.string.savereceipt), cardId, "Saved an image for transaction " + receiptCode + "(used coupon)");
                } else {
                    AppUtils.showCustomToast("For save image please enable storage permission", this);
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Logs app activation with the app id stored in resources on every resume.
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
    }
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        // State is saved only once a feed is known; onCreate restores the three ids from it.
        if (feedId != null) {
            outstate.putString("feedid", feedId);
            outstate.putString("cardid", cardId);
            outstate.putString("sourceid", sourceId);
        }
        super.onSaveInstanceState(outstate);
    }

    /**
     * Runs before each task. Nothing happens until the layout is set, because feedImage is null
     * before then. The verifying dialog is shown only for use tasks and only when not already
     * showing.
     */
    @Override
    public void onPreExecute() {
        if (feedImage != null) {
            Drawable d = feedImage.getDrawable();
            Bitmap bitmap;


            if (d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                bitmap = bd.getBitmap();
                if (bitmap == null) {
                    if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
                        bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    } else {
                        // A drawable without an intrinsic size gets a 1 by 1 bitmap, because a
                        // bitmap cannot be created with zero width or height.
                        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }
                    Canvas canvas = new Canvas(bitmap);
                    d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    d.draw(canvas);
                }
            } else {
                if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
                    bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(bitmap);
                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                d.draw(canvas);
            }
            if (!isFinishing() && verifying) {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(appContext, "", getResources().getString(R.string.activity_coupon_progress_verifing_the_coupon));
                }
            }
        }

    }
}
