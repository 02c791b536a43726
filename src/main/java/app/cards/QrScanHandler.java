/*
 * Finishes the scanner screen as soon as a barcode is first detected. It returns the barcode's raw
 * value as the "result" extra and logs a "scanqr" analytics event with the content and the screen
 * class.
 */
package app.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synera.cards.client.QrScannerActivity;

public class QrScanHandler extends Tracker<Barcode> {
    ScanTarget target;

    public QrScanHandler(@NonNull ScanTarget target) {
        this.target = target;
    }

    @Override
    public void onNewItem(int index, Barcode arg) {
        Barcode barcode = arg;
        ScanTarget target = this.target;
        String content = barcode.rawValue;
        // The target must be a QrScannerActivity; any other ScanTarget makes this cast throw.
        Activity activity = (QrScannerActivity) target;
        // hand the scanned content back to the caller
        Intent intent = new Intent();
        intent.putExtra("result", content);
        activity.setResult(Activity.RESULT_OK, intent);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putString("screen_class", activity.getComponentName().getClassName());
        analytics.logEvent("scanqr", bundle);
        // setResult comes before finish so that the result reaches the calling activity.
        activity.finish();
    }


    /**
     * Empty marker; onNewItem relies on the implementer being the scanner activity.
     */
    public interface ScanTarget {
    }


}
