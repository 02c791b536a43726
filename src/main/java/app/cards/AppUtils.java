/*
 * Static helpers for an Android cards app: they read and write keys in the default
 * SharedPreferences and a separate "debugconfig" file, format numbers, prices and epoch-second
 * dates for the device locale, show dialogs, snackbars and toasts, post notifications, and save
 * images into MediaStore. The longest chain runs captureViewToGallery into saveBitmapToGallery,
 * then showImageNotification, showNotificationWithStyle and buildAndShowNotification. That last
 * step titles the notification with getCardName, which looks the card up through CardProvider only
 * when isDebugShop and getCardId allow it. Paired getters and setters share preference keys such
 * as "token", "username", "consentComplete" and "search_history_" plus a scope. One Retrofit
 * instance is kept for the whole process.
 */
package app.cards;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.UrlUtils;

import com.facebook.login.LoginManager;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.receiver.PaymentReceiver;
import com.synera.cards.yaowarat.R;

import app.config.ApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppUtils {

    /**
     * Built lazily by getRetrofit and then shared by every caller for the rest of the process.
     */
    private static retrofit2.Retrofit retrofit;

    /**
     * Takes the first entry of the configuration's locale list, which is the user's top-priority
     * locale; getLocales needs API 24 or later.
     */
    public static Locale getLocale(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getLanguageCode(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * The double is stored as its raw long bits under "lat", because SharedPreferences has no
     * double type; 999 comes back when nothing was saved, which is outside the valid latitude
     * range of -90 to 90.
     */
    public static double getSavedLatitude(Context ctx) {
        return Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lat", Double.doubleToLongBits(999)));
    }

    /**
     * Same bit-level storage as getSavedLatitude, under "lon", with 999 returned when unset.
     */
    public static double getSavedLongitude(Context ctx) {
        return Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lon", Double.doubleToLongBits(999)));
    }

    /**
     * Resolves a display name for a card id, returning "" for a null id, for a hidden card or when
     * neither table has a name.
     */
    private static String getCardName(Context ctx, String cardid) {
        if(cardid == null) return "";
        // Ids are stored with the "OL" prefix, so a bare id gets it added through UrlUtils.concat
        // before any lookup.
        if(!cardid.startsWith("OL")) {
            cardid = UrlUtils.concat("OL",cardid);
        }
        String user_cardid = AppUtils.getCardId(ctx);

        Log.d("mymy current id",user_cardid + ";");
        // isDebugShop defaults to true, so unless it was switched off, only the card matching the
        // saved getCardId is named and every other id yields "".
        if(AppUtils.isDebugShop(ctx) && (user_cardid == null || !user_cardid.contentEquals(cardid))) {
            return "";
        }

        String cardname = "";

        Cursor cardc = ctx.getContentResolver().query(CardProvider.CARDS_URI,new String[] {"name"}
                ,"card_id like ? ",new String[] {cardid},null);
        if(cardc != null && cardc.moveToFirst()) {
            cardname = cardc.getString(0);
        }
        if(cardc != null) cardc.close();
        // The local cards table is tried first, matching on card_id; only a missing or empty name
        // falls through to the online table, which matches the same id on _id.
        if(cardname == null || cardname.isEmpty()) {
            Cursor cardcoc = ctx.getContentResolver().query(CardProvider.CARDS_ONLINE_URI,new String[] {"name"}
                    ,"_id like ? ",new String[] {cardid},null);
            if(cardcoc != null && cardcoc.moveToFirst()) {
                cardname = cardcoc.getString(0);
            }
            if(cardcoc != null) cardcoc.close();
        }

        return cardname;
    }

    public static Locale getDeviceLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Returns the saved strings for one scope, or an empty array when nothing was saved; order
     * follows the stored Set, so it is not insertion order.
     */
    public static String[] getSearchHistory(Context ctx, String scope) {
        Set<String> historyset = PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet("search_history_" + scope,null);
        if(historyset != null) {
            return historyset.toArray(new String[0]);
        } else {
            return new String[0];
        }
    }

    /**
     * The instance is built on the first call and cached in the static field. Every later call
     * returns that same instance, even if ApiConfig.baseUrl changes.
     */
    public static retrofit2.Retrofit getRetrofit() {
        if(retrofit == null) {

            // Requests are built on ApiConfig.baseUrl as read at first use, with Gson for bodies
            // and an OkHttpClient made from an untouched builder, so it has OkHttp's default
            // timeouts and no interceptors.
            retrofit2.Retrofit.Builder rb = new retrofit2.Retrofit.Builder();
            rb.baseUrl(ApiConfig.baseUrl);
            rb.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            rb.client(new okhttp3.OkHttpClient(builder));
            retrofit = rb.build();
        }
        return retrofit;
    }

    public static String getStringById(Context ctx,int stringid) {
        return ctx.getResources().getString(stringid);
    }

    /**
     * Tints the drawable returned by ResourcesCompat with the accent color; it is loaded with no
     * theme, so theme attributes inside the drawable are not resolved.
     */
    public static Drawable getTintedDrawable(Resources res,@DrawableRes int resId) {
        Drawable toret = ResourcesCompat.getDrawable(res,resId,null);
        DrawableCompat.setTint(toret, res.getColor(R.color.accent));
        return toret;
    }

    public static String getToken(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("token",null);
    }

    /**
     * The first account of the app's account type supplies the default, but a value saved under
     * "username" by setUsername always wins; with neither, the result is "".
     */
    public static String getUsername(Context ctx) {
        final AccountManager manager = AccountManager.get(ctx);
        final Account[] accounts = manager.getAccountsByType(ctx.getResources().getString(R.string.account_type));
        String username = "";
        if(accounts != null && accounts.length > 0) {
            Account account = accounts[0];
            username = account.name;
        }
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("username",username);
    }

    /**
     * Appends the separator after every element but the last, e.g. "," and {"a","b","c"} give
     * "a,b,c"; an empty array gives "".
     */
    public static String joinWithSeparator(String separator, String[] strings) {
        StringBuilder str = new StringBuilder();
        for(int i = 0; i < strings.length; i++) {
            str.append(i == strings.length -1 ? strings[i] : strings[i] + separator);
        }
        return str.toString();
    }

    /**
     * Reads true when the key was never written, so consent counts as complete until
     * setConsentComplete stores false.
     */
    public static Boolean isConsentComplete(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("consentComplete",true);
    }

    // 1 for wifi, 2 for mobile data
    public static int getNetworkType(Context ctx) {
        // -1 is returned when neither network is connected or when the lookup throws.
        int networkState = -1;
        ConnectivityManager connectivityManager;
        try {
            connectivityManager =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null &&
                    networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                networkState = 2;
            }
            // Wi-Fi is checked after mobile and overwrites the result, so with both connected the
            // answer is 1.
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (networkInfo != null &&
                    networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                networkState = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkState;
    }

    /**
     * Like isConsentComplete, this defaults to true when the key has never been written.
     */
    public static Boolean isProfileComplete(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("profileComplete",true);
    }

    /**
     * Read from the private "debugconfig" file rather than the default preferences, and true when
     * never set.
     */
    public static boolean isDebugShop(Context ctx) {
        return ctx.getSharedPreferences("debugconfig",Context.MODE_PRIVATE).getBoolean("debugisshop",true);
    }

    /**
     * An int has no fraction part, so only locale grouping shows, e.g. 1234567 becomes "1,234,567"
     * in an English locale.
     */
    public static String formatNumber(Context ctx,int number) {
        NumberFormat nf = NumberFormat.getNumberInstance(AppUtils.getLocale(ctx));
        nf.setMaximumFractionDigits(2);
        return nf.format(number);
    }

    /**
     * Prints at most two decimals with NumberFormat's default half-even rounding, e.g. 3.14159
     * becomes "3.14" and 2.0 becomes "2".
     */
    public static String formatDouble(Context ctx, Double number) {
        NumberFormat nf = NumberFormat.getNumberInstance(AppUtils.getLocale(ctx));
        nf.setMaximumFractionDigits(2);
        return nf.format(number);
    }

    /**
     * A null name or a missing file is skipped, and the boolean result of delete is discarded, so
     * callers cannot tell whether removal happened.
     */
    public static void deleteFile(String filename) {
        if(filename != null) {
            File fdelete = new File(filename);
            if (fdelete.exists()) {
                fdelete.delete();
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into a "SampleCards" pictures folder and registers
     * it with MediaStore, returning the new content Uri or null when anything fails. IOExceptions
     * are logged here, not rethrown.
     */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, String saved_string, String card_id, String card_name, View anchor) {
        Uri newImage = null;
        try {
            String folderpath = "";
            byte[] bytearray = null;
            File f = null;
            // On API 29 and later no file path is used; only the relative folder is recorded and
            // MediaStore places the file.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folderpath = Environment.DIRECTORY_PICTURES + File.separator + "SampleCards";
            } else {
                File root = Environment.getExternalStorageDirectory();
                if (root != null) {
                    File cvfile = new File(root, "SampleCards");
                    if(!cvfile.exists()) {
                        cvfile.mkdirs();
                    }
                }
                File cuspath = Environment.getExternalStorageDirectory();
                File dr = new File(cuspath, "SampleCards");
                if(!dr.exists()) {
                    dr.mkdir();
                }
                // Before API 29 the JPEG is written to a temp file named "LDC…jpg" in external
                // storage first, because the MediaStore row below must point at an existing path
                // and size.
                f = File.createTempFile("LDC",".jpg",dr);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                bytearray = stream.toByteArray();
                try (FileOutputStream fo = new FileOutputStream(f)) {
                    fo.write(bytearray);
                    fo.flush();
                }
            }
            ContentValues values = new ContentValues(7);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Here the title comes straight from card_name, while the older branch looks the
                // name up again from card_id through getCardName.
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "LDC" + System.currentTimeMillis() + ".jpg");
                values.put(MediaStore.Images.Media.TITLE,card_name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, folderpath);
            } else {
                values.put(MediaStore.Images.Media.TITLE,getCardName(context,card_id));
                values.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                values.put(MediaStore.Images.Media.SIZE, bytearray.length);
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            }
            // On the older branch the file already holds the image, so a successful insert
            // finishes the save.
            newImage = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // From API 29 the row is inserted empty and the bytes are streamed into it afterwards.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(newImage == null)
                    throw new IOException("Failed to create new MediaStore record.");
                try (OutputStream os = context.getContentResolver().openOutputStream(newImage)) {
                    if (os == null) {
                        throw new IOException("Failed to get output stream.");
                    }
                    if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
                        throw new IOException("Failed to save bitmap.");
                    }
                } catch (IOException e) {
                    // A failed write removes the half-made row, so no empty entry stays in the
                    // gallery, and newImage is cleared so the method returns null.
                    context.getContentResolver().delete(newImage, null, null);
                    newImage = null;
                    throw e;
                }
            }
            // The notification is posted for any successful save; the snackbar also needs an
            // Activity to launch the viewer and a non-null anchor to attach to.
            if(newImage != null) {
                showImageNotification(context,card_id,card_name,newImage);

                if (context instanceof Activity && anchor != null) {
                    final Activity a = (Activity) context;
                    final Uri imageUri = newImage;
                    Snackbar f_snackbar = Snackbar.make(anchor, saved_string, Snackbar.LENGTH_LONG)
                            .setAction("Show", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(imageUri, "image/*");
                                    a.startActivity(intent);
                                }
                            });
                    f_snackbar.show();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newImage;
    }

    /**
     * UNSPECIFIED specs let the view take whatever size it asks for, independent of any parent,
     * and layout then places it at the origin so draw renders into a bitmap of exactly that size.
     * A view that measures zero wide or high makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    public static void captureViewToGallery(Context context, View anchor,View toCapture, String saved_string,String card_id,String card_name) {
        toCapture.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Log.d("mymy measure",toCapture.getMeasuredHeight() + ";" + toCapture.getMeasuredWidth());
        toCapture.layout(0, 0, toCapture.getMeasuredWidth(), toCapture.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(toCapture.getWidth(), toCapture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        toCapture.draw(c);
        saveBitmapToGallery(context,b,saved_string,card_id,card_name,anchor);
    }

    /**
     * Wraps showNotificationWithStyle with the white launcher bitmap and no style.
     */
    public static void showNotification(Context ctx,String cardid, String notificationData, Intent intent, Class<? extends Activity> activity) {
        showNotificationWithStyle(ctx,cardid,notificationData,intent,activity,BitmapFactory.decodeResource(ctx.getResources(),R.drawable.ic_launcher_white),null);
    }

    /**
     * Forwards to buildAndShowNotification with an empty fallback title, so a notification without
     * a card id has an empty title.
     */
    public static void showNotificationWithStyle(Context ctx, String cardid, String notificationData, Intent intent, Class<? extends Activity> activity, Bitmap icon, NotificationCompat.Style style) {
        buildAndShowNotification(ctx,cardid,notificationData,"",intent,style);
    }

    /**
     * Builds one notification on channel "my_channel_01" and posts it directly, or through
     * IconLoadTask when a card id is given.
     */
    public static void buildAndShowNotification(Context ctx, String cardid, String notificationData, String fallback_title, Intent intent, NotificationCompat.Style style) {
        String notification_title = fallback_title;

        // With a card id, the title comes from getCardName and can still be "" when the debug-shop
        // check hides that card.
        if (cardid != null && !cardid.isEmpty()) {
            notification_title = getCardName(ctx,cardid);
        }
        Log.d("mymy noti title",notification_title + ":" + cardid);
        // The id stays in 0..9999, e.g. a clock of 1234567 ms gives 4567; two posts whose times
        // share that remainder reuse the id, so the later one replaces the earlier.
        int mNotificationId = (int) (System.currentTimeMillis() % 10000);
        NotificationManager notifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

        if(intent != null) {
            stackBuilder.addNextIntent(intent);
        }

        final String CHANNEL_ID = "my_channel_01";

        // Posting to a channel on API 26+ requires it to exist; calling createNotificationChannel
        // again for an existing id does not reset the user's importance, sound or vibration
        // choices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Cards Notification";
            String Description = "Cards Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notifyMgr.createNotificationChannel(mChannel);
        }

        // The notification id doubles as the request code, so pending intents from different ids
        // stay apart; FLAG_UPDATE_CURRENT refreshes extras for a repeated code, and with no intent
        // a tap only dismisses the notification because of setAutoCancel.
        PendingIntent resultPendingIntent = intent == null ? null : stackBuilder.getPendingIntent(
                mNotificationId,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Sound, vibration and lights on the builder take effect before API 26; on newer systems
        // the channel's settings govern them.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx,CHANNEL_ID).setSound(alarmSound);
        nb.setSmallIcon(R.drawable.ic_launcher_white)
                .setTicker(notification_title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(notification_title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData))
                .setColor(ctx.getResources().getColor(R.color.accent))
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setLights(Color.RED, 1000, 500)
                .setContentText(notificationData)
                .setContentIntent(resultPendingIntent);

        if (notification_title != null) {
            nb.setContentTitle(notification_title);
        }

        // A caller's style, such as the BigPictureStyle from showImageNotification, replaces the
        // default BigTextStyle.
        if (style != null) {
            nb.setStyle(style);
        }

        if (cardid != null && !cardid.isEmpty()) {
            // card notifications are posted by IconLoadTask on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new IconLoadTask(ctx,cardid,mNotificationId,notifyMgr,nb));
        } else {
            notifyMgr.notify(mNotificationId, nb.build());
        }
    }

    /**
     * commit writes to disk synchronously on the calling thread, and its boolean result is ignored
     * here as in the other setters.
     */
    public static void setConsentComplete(Context ctx, Boolean b) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("consentComplete",b);
        editor.commit();
    }

    public static void addSearchHistory(Context ctx, String scope, String str) {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        Set<String> historyset = sprefs.getStringSet("search_history_" + scope,null);
        if(historyset == null) {
            historyset = new HashSet<>();
        } else {
            // the set returned by SharedPreferences must not be modified in place
            historyset = new HashSet<>(historyset);
        }
        // Duplicates are skipped without writing; entries are only ever added, so each new
        // distinct string grows the stored set.
        if(!historyset.contains(str)) {
            historyset.add(str);
            SharedPreferences.Editor editor = sprefs.edit();
            editor.putStringSet("search_history_" + scope, historyset);
            editor.commit();
        }
    }

    public static void savePreferenceLong(Context ctx, String key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putLong(key,value);
        editor.commit();
    }

    /**
     * The account authority string is added as a category, so only receivers whose intent filters
     * list that category match this broadcast.
     */
    public static void broadcastAction(Context ctx, String intent_action) {
        Intent intent = new Intent();
        intent.setAction(intent_action);
        intent.addCategory(ctx.getString(R.string.account_authority));
        ctx.sendBroadcast(intent);
    }

    public static void setNewSync(Context ctx, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("newsync",value);
        editor.commit();
    }

    /**
     * Same as broadcastAction, with the text carried in the "msg" extra.
     */
    public static void broadcastActionWithMessage(Context ctx, String intent_action,String msg) {
        Intent intent = new Intent();
        intent.setAction(intent_action);
        intent.putExtra("msg",msg);
        intent.addCategory(ctx.getString(R.string.account_authority));
        Log.d("mymy send action",intent_action + ";" + ctx.getString(R.string.account_authority));
        ctx.sendBroadcast(intent);
    }

    /**
     * Asks PaymentReceiver, with extra cancel=true, to run about 30 seconds (30000 ms) from now.
     * The request code is 0 and extras do not count in intent equality, so each call yields the
     * same PendingIntent and AlarmManager.set replaces any alarm still pending from an earlier
     * call. On API 19+ set is inexact, so delivery may come later than 30 seconds.
     */
    public static void scheduleCancelPayment(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Intent ii = new Intent(ctx, PaymentReceiver.class);
        ii.putExtra("cancel",true);
        PendingIntent pii = PendingIntent.getBroadcast(ctx, 0, ii, PendingIntent.FLAG_IMMUTABLE);

        am.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 30000,
                pii);
    }

    /**
     * Logs out of the Facebook SDK first, then starts LogoutThread and returns without waiting for
     * it.
     */
    public static void logout() {
        LoginManager.getInstance().logOut();
        LogoutThread th = new LogoutThread();
        th.start();
    }

    public static void setShouldRenewFcm(Context ctx,boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("shouldRenewFcm",value);
        editor.commit();
    }

    /**
     * Setting saturation to 0 leaves only luminance; the filter is applied to the given drawable
     * in place and the same object is returned.
     */
    public static Drawable toGrayscale(Drawable orgDrawable) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        orgDrawable.setColorFilter(filter);
        return orgDrawable;
    }

    public static void setToken(Context ctx,String token) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("token",token);
        editor.commit();
    }

    /**
     * A context that is not an Activity fails the cast, and that ClassCastException is caught and
     * logged, so no dialog appears.
     */
    public static void showErrorDialog(String message, Context context) {
        try {
            Activity activity = (Activity) context;
            // activity might have been finished
            if (!activity.isFinishing()) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setMessage(message);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        context.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUsername(Context ctx,String username) {
        try {
            // The stored name is URL-decoded first, e.g. "a%20b" or "a+b" both become "a b"; a
            // malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException,
            // which is not caught here.
            username = URLDecoder.decode(username,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("username",username);
        editor.commit();
    }

    public static void showDialogWithListener(String str, Context ctx, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
            alertDialog.setMessage(str);
            // Not cancelable, so back and outside taps do nothing and only the OK button closes
            // the dialog and calls the listener.
            alertDialog.setCancelable(false);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    ctx.getString(android.R.string.ok),
                    listener);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * time is in epoch seconds; multiplying by 1000L in long arithmetic avoids int overflow, since
     * for example 3,000,000 s would be 3,000,000,000 ms, above the int maximum 2,147,483,647.
     */
    public static String getRelativeTimeString(int time, Locale locale) {
        long datetime = time * 1000L;
        SimpleDateFormat fullsdf = new SimpleDateFormat("d MMM yyyy",locale);
        SimpleDateFormat monthsdf = new SimpleDateFormat("d MMM HH:mm", locale);
        SimpleDateFormat currentdaysdf = new SimpleDateFormat("HH:mm", locale);
        java.sql.Date d = new Date(datetime);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(datetime);
        Calendar cal2 = Calendar.getInstance();
        cal2.set(Calendar.HOUR,0);
        cal2.set(Calendar.MINUTE,0);
        cal2.set(Calendar.SECOND,0);

        Calendar yestCal = Calendar.getInstance();
        yestCal.add(Calendar.DAY_OF_YEAR,-1);
        // DateUtils picks the unit relative to now with abbreviated words, e.g. "5 min. ago" or
        // "in 2 days" depending on locale.
        return DateUtils.getRelativeTimeSpanString(datetime, System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_ALL).toString();
    }

    public static void showAlertDialog(String title,String str,Context ctx) {
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
        alertDialog.setMessage(str);
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                ctx.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // show is wrapped so that a failure, such as the Activity's window already being gone, is
        // only logged.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The action opens the system app-details screen for this package, where the user can change
     * permissions.
     */
    public static void showSettingsSnackbar(View element, String msg, Context ctx){
        try {
            Snackbar snackbar = Snackbar
                    .make(element, msg, Snackbar.LENGTH_LONG)
                    .setAction("SETTING", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
                            intent.setData(uri);
                            ctx.startActivity(intent);
                        }
                    });

            snackbar.setActionTextColor(Color.WHITE);
            snackbar.show();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inflates R.layout.dialog_custom with no parent, so the root's layout params are dropped, and
     * puts the message into its dialog_msg TextView.
     */
    public static void showCustomToast(String message,Context ctx) {
        View layout = ((LayoutInflater) ctx.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_custom,
                null);
        TextView textview = (TextView) layout
                .findViewById(R.id.dialog_msg);
        textview.setText(message);

        final Toast toast = new Toast(ctx);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Decodes the saved image back from its Uri for a large-picture notification; if decoding
     * throws IOException the bitmap stays null and the style gets a null picture. Tapping opens
     * the image in a viewer through ACTION_VIEW.
     */
    private static void showImageNotification(Context ctx, String cardid,String description, Uri uri) {
        Bitmap b = null;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                b = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.getContentResolver(), uri));
            } else {
                b = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, "image/*");
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(b);
        AppUtils.showNotificationWithStyle(ctx,cardid,description,viewIntent, CardHomeActivity.class,b,style);
    }

    /**
     * LENGTH_INDEFINITE keeps the bar until it is swiped, replaced or dismissed, which is why the
     * instance is returned to the caller.
     */
    public static Snackbar showSnackbarWithAction(View view, String message, String actionstr, View.OnClickListener listener) {
        Snackbar sb = Snackbar.make(view, message,Snackbar.LENGTH_INDEFINITE)
                .setAction(actionstr, listener);
        sb.show();
        return sb;
    }

    /**
     * Formats a price in the given ISO 4217 currency for the device locale; an unknown code makes
     * Currency.getInstance throw IllegalArgumentException, which this method does not catch.
     */
    public static String formatCurrency(Context ctx,float amount, String cur) {
        NumberFormat nf;
        // Zero and every negative amount, and anything up to 0.00001, show the Free string instead
        // of a number.
        if(amount <= 0.00001) {
            return ctx.getString(R.string.Free_Currency);
        }
        int theint = Math.round(amount);
        Currency currency = Currency.getInstance(cur);

        nf = NumberFormat.getCurrencyInstance(AppUtils.getLocale(ctx));

        // Amounts within 0.00001 of an integer ask for no fraction digits, e.g. 12.0, while 12.5
        // asks for at least two.
        if(Math.abs(theint - amount) > 0.00001) {
            nf.setMinimumFractionDigits(2);
        } else {
            nf.setMinimumFractionDigits(0);
        }
        nf.setCurrency(currency);
        String s = nf.format(amount);
        String currencystring = nf.getCurrency().getSymbol(AppUtils.getLocale(ctx));
        // When the symbol is not already set off by a space, it is padded on both sides and the
        // result trimmed, e.g. "$12" becomes "$ 12" and "12€" becomes "12 €".
        if (!(s.contains(" " + currencystring) || s.contains(currencystring + " "))) {
            return s.replace(currencystring, " " + currencystring + " ").trim();
        }
        return s;
    }

    /**
     * Widens the int to float and formats it as Thai baht, so 0 yields the Free string.
     */
    public static String formatBaht(Context ctx,int amount) {
        return formatCurrency(ctx,amount,"THB");
    }

    /**
     * Same formatting as formatCurrency but with no Free-string check, so 0 is formatted as a
     * number, and any exception, including an unknown currency code, yields "0".
     */
    public static String formatCurrencySafe(Context ctx,float amount, String cur) {
        try {
            NumberFormat nf;
            int theint = Math.round(amount);
            Currency currency = Currency.getInstance(cur);
            nf = NumberFormat.getCurrencyInstance(AppUtils.getLocale(ctx));
            if (Math.abs(theint - amount) > 0.00001) {
                nf.setMinimumFractionDigits(2);
            } else {
                nf.setMinimumFractionDigits(0);
            }
            nf.setCurrency(currency);
            String s = nf.format(amount);
            String currencystring = nf.getCurrency().getSymbol(AppUtils.getLocale(ctx));

            if (!(s.contains(" " + currencystring) || s.contains(currencystring + " "))) {
                return s.replace(currencystring, " " + currencystring + " ").trim();
            }
            return s;
        } catch(Exception e) {
            return "0";
        }
    }

    /**
     * Both ends use the full date and time format in the device locale and are joined with " - ".
     */
    public static String formatDateRange(Context ctx, int startdate, int enddate) {
        String startstr = formatDateTime(startdate,AppUtils.getDeviceLocale(ctx));
        String endstr = formatDateTime(enddate,AppUtils.getDeviceLocale(ctx));
        return startstr + " - " + endstr;
    }

    /**
     * time is in epoch seconds and is formatted in the default time zone; the pattern holds two
     * spaces between date and time.
     */
    public static String formatDateTime(int time,Locale locale) {
        SimpleDateFormat fullsdf = new SimpleDateFormat("d MMM yyyy  HH:mm", locale);
        return fullsdf.format(new java.sql.Date(time * 1000L));
    }

    /**
     * Takes a long so values beyond the int range of seconds are accepted; seconds are added to
     * the output.
     */
    public static String formatDateTimeSeconds(long time,Locale locale) {
        SimpleDateFormat fullsdf = new SimpleDateFormat("d MMM yyyy  HH:mm:ss", locale);
        return fullsdf.format(new java.sql.Date(time * 1000L));
    }

    public static String formatDateSlash(int time, Locale locale) {
        SimpleDateFormat fullsdf = new SimpleDateFormat("dd/MM/yyyy", locale);
        return fullsdf.format(new java.sql.Date(time * 1000L));
    }

    public static String formatDate(int time, Locale locale) {
        SimpleDateFormat fullsdf = new SimpleDateFormat("d MMM yyyy", locale);
        return fullsdf.format(new java.sql.Date(time * 1000L));
    }

    /**
     * The pattern is passed straight to SimpleDateFormat, so an invalid one throws
     * IllegalArgumentException.
     */
    public static String formatDateWithPattern(String pattern, int time, Locale locale) {
        SimpleDateFormat fullsdf = new SimpleDateFormat(pattern, locale);
        return fullsdf.format(new java.sql.Date(time * 1000L));
    }

    /**
     * Falls back to the default_app_id string resource when "debugappid" is not set in
     * "debugconfig".
     */
    public static String getDebugAppId(Context ctx) {
        return ctx.getSharedPreferences("debugconfig",Context.MODE_PRIVATE).getString("debugappid",ctx.getString(R.string.default_app_id));
    }

    /**
     * Returns "" only when the package lookup fails; otherwise it returns the manifest
     * versionName, which may itself be null.
     */
    public static String getAppVersionName(Context context) {
        String toret = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            toret = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return toret;
    }

    /**
     * Both debug URL getters return the caller's default when "debugconfig" holds no override.
     */
    public static String getDebugLoginUrl(Context ctx, String defaulturl) {
        SharedPreferences sprefs = ctx.getSharedPreferences("debugconfig",Context.MODE_PRIVATE);
        return sprefs.getString("baseloginurl", defaulturl);
    }

    public static String getDebugBaseUrl(Context ctx, String defaulturl) {
        SharedPreferences sprefs = ctx.getSharedPreferences("debugconfig",Context.MODE_PRIVATE);
        return sprefs.getString("baseurl", defaulturl);
    }

    /**
     * null when no card id was saved; getCardName then treats every card as hidden while
     * debug-shop mode is on.
     */
    public static String getCardId(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("cardid",null);
    }
}
