/*
 * Gives the vision MultiProcessor a new QrScanHandler for each barcode it starts tracking, with
 * every handler sharing the ScanTarget passed to the constructor.
 */
package app.cards;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class QrScanFactory implements MultiProcessor.Factory<Barcode> {
    private QrScanHandler.ScanTarget target;

    public QrScanFactory(@NonNull QrScanHandler.ScanTarget target) {
        this.target = target;
    }

    public Tracker<Barcode> create(Barcode arg) {
        final Barcode userData = arg;
        return new QrScanHandler(target);
    }
}
