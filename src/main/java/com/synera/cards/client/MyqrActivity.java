/*
 * Shows the user's referrer number padded to eight digits and a 200-pixel QR code holding "un:",
 * the user id and the username.
 */
package com.synera.cards.client;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.synera.cards.yaowarat.R;

import app.cards.AppUtils;
import qrcode.QrCodeGenerator;

public class MyqrActivity extends BaseAppActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myqr);
        // The first entry of getUserInfo must parse as an integer or Integer.valueOf throws; 1234
        // becomes "Referrer: 00001234".
        String referrer = String.format("Referrer: %08d", Integer.valueOf(QrCodeGenerator.getUserInfo(this)[0]));
        TextView txtRef = (TextView) findViewById(R.id.refererer);
        txtRef.setText(referrer);

        ImageView qrImage = (ImageView)findViewById(R.id.qr_image);
        qrImage.setImageBitmap(QrCodeGenerator.generate("un:" + QrCodeGenerator.getUserInfo(this)[0] + ":" + AppUtils.getUsername(this), 200));

    }
}
