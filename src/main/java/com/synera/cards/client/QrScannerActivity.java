package com.synera.cards.client;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.synera.cards.yaowarat.R;

import java.nio.ByteBuffer;

import app.cards.QrScanFactory;
import app.cards.QrScanHandler;

/**
 * QR scanner. Camera frames go to a barcode detector whose processor is QrScanFactory, so the
 * first QR found ends the screen through QrScanHandler with the text as the "result" extra. A code
 * typed by hand is returned as the "code" extra with an empty "result". Extra "arg_title" sets the
 * title.
 */
public class QrScannerActivity extends BaseAppActivity implements QrScanHandler.ScanTarget {
    CameraView cameraView;
    Detector<Barcode> detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);
        Toolbar toolbar = findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("arg_title");
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        // Play services' barcode detector when its module is there, else ZXing.
        detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        if (!detector.isOperational()) {
            detector.release();
            detector = new QrCodeDetector();
        }
        detector.setProcessor(new MultiProcessor.Builder<>(new QrScanFactory(this)).build());

        cameraView = findViewById(R.id.camera);
        // Scanning needs no sound recording.
        cameraView.setAudio(Audio.OFF);
        cameraView.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(@NonNull com.otaliastudios.cameraview.frame.Frame frame) {
                if (frame.getDataClass() == byte[].class) {
                    byte[] data = frame.getData();
                    scanFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), frame.getSize().getWidth(),
                                    frame.getSize().getHeight(), ImageFormat.NV21)
                            .setRotation(frame.getRotationToUser() / 90)
                            .build());
                }
            }
        });

        final EditText codeInput = findViewById(R.id.qr_code_input);
        findViewById(R.id.qr_code_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString().trim();
                if (!code.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("result", "");
                    intent.putExtra("code", code);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        String[] permissions = new String[]{Manifest.permission.CAMERA};
        findViewById(R.id.qr_permission).setOnClickListener(
                new RequestPermissionClickListener(this, this, permissions));
        startCamera();
    }

    /**
     * Hands one picture to the detector. The camera calls this for each preview frame.
     */
    public void scanFrame(Frame frame) {
        detector.receiveFrame(frame);
    }

    private void startCamera() {
        boolean granted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        findViewById(R.id.qr_permission).setVisibility(granted ? View.GONE : View.VISIBLE);
        if (granted) {
            cameraView.setLifecycleOwner(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 comes from RequestPermissionClickListener.
        if (requestCode == 2) {
            startCamera();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        detector.release();
        super.onDestroy();
    }

    /**
     * Reads QR codes with ZXing, for devices without the play services barcode module.
     */
    static class QrCodeDetector extends Detector<Barcode> {
        private final QRCodeReader reader = new QRCodeReader();

        @Override
        public SparseArray<Barcode> detect(Frame frame) {
            SparseArray<Barcode> barcodes = new SparseArray<>();
            LuminanceSource source;
            Bitmap bitmap = frame.getBitmap();
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                source = new RGBLuminanceSource(width, height, pixels);
            } else {
                int width = frame.getMetadata().getWidth();
                int height = frame.getMetadata().getHeight();
                ByteBuffer buffer = frame.getGrayscaleImageData();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            }
            try {
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                Barcode barcode = new Barcode();
                barcode.format = Barcode.QR_CODE;
                barcode.valueFormat = Barcode.TEXT;
                barcode.rawValue = result.getText();
                barcode.displayValue = result.getText();
                barcodes.append(0, barcode);
            } catch (Exception e) {
                // no QR code in this picture
            } finally {
                reader.reset();
            }
            return barcodes;
        }
    }
}
