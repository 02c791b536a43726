/*
 * Shows a camera preview that starts on the front camera, with a guide image over it fetched from
 * the product passed in the intent extras. A captured picture is written as JPEG bytes to a fixed
 * file in the cache directory, and the preview screen is started with the same extras this screen
 * received. The front and back camera and torch toggles keep their state in booleans that mirror
 * what was last set on the camera view. A receiver registered on each resume closes the screen on
 * the "finishlongtong" broadcast and is unregistered on destroy.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.synera.cards.client.models.Order;
import com.synera.cards.yaowarat.R;
import com.otaliastudios.cameraview.CameraView;
import app.UrlUtils;
import app.config.ApiConfig;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes a picture with the camera and opens its preview; the toolbar icon
 * turns the torch on and off.
 */
public class LongCameraLegacyActivity extends BaseAppActivity {

    // Surface rotation to image orientation, in degrees
    static {
        SparseIntArray orientations = new SparseIntArray();
        orientations.append(0, 90);
        orientations.append(1, 0);
        orientations.append(2, 270);
        orientations.append(3, 180);
    }

    /**
     * Intent extras, used both to forward to the preview screen and to read the product for the
     * overlay.
     */
    private Bundle extras = null;



    /**
     * Starts true to match the front facing set in onCreate; each swap flips it before the facing
     * is applied.
     */
    private boolean frontCamera = true;
    /**
     * Starts false, which assumes the camera opens with the flash off.
     */
    private boolean torchOn = false;
    /**
     * Capture is asynchronous; the bytes arrive later in onPictureTaken.
     */
    protected void takePicture() {
        cameraView.takePicture();

    }
    private CameraView cameraView;
    private Context activityContext ;
    private BroadcastReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        Intent intent = getIntent();
        if(intent != null)
            extras = intent.getExtras();

        setContentView(R.layout.activity_long_cameralegacy);
        cameraView = (CameraView) findViewById(R.id.preview);
        if(cameraView != null) {
            // Binding to the lifecycle lets the camera view open and close itself as the activity
            // resumes and pauses.
            cameraView.setLifecycleOwner(this);
            cameraView.setFacing(Facing.FRONT);

            cameraView.addCameraListener(new CameraListener() {
                @Override
                public void onPictureTaken(@NonNull PictureResult result) {
                    // Same file name every time, so each capture overwrites the last one.
                    File file = new File(getCacheDir()+"/previewImagetmp.jpg");

                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        os.write(result.getData());
                        // Closed here before the preview starts so all bytes are written; the
                        // second close in finally has no effect on a closed stream.
                        os.close();

                        Intent previewIntent = new Intent(activityContext, LongPreviewActivity.class);
                        if(extras != null)
                            previewIntent.putExtras(extras);
                        startActivity(previewIntent);

                    } catch (IOException e) {
                        // On a write failure the preview screen is not opened; the error is only
                        // logged.
                        Log.w("AndroidCameraApi", "Cannot write to " + file, e);
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                // Ignore
                            }
                        }
                    }

                }
            });
        }

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        // The navigation icon serves as the flash button; its taps arrive as android.R.id.home in
        // onOptionsItemSelected.
        toolbar.setNavigationIcon(R.drawable.ic_flash_long);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);



        Button takeButton = (Button)this.findViewById(R.id.take);
        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        AppCompatImageButton swapButton = (AppCompatImageButton)this.findViewById(R.id.swapcamera);
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraView != null) {
                    frontCamera = !frontCamera;
                    // Change camera direction.
                    if (frontCamera) {
                        cameraView.setFacing(Facing.FRONT);
                    } else {
                        cameraView.setFacing(Facing.BACK);
                    }
                }
            }
        });

        Button btn = (Button) findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        if(extras != null) {
            // Density above 2 is rounded up, anything else gives 2: 2.625 gives 3, while 1.5 and
            // 2.0 give 2.
            int factor = getResources().getDisplayMetrics().density>2.0f?(int) Math.ceil(getResources().getDisplayMetrics().density):2 ;
            // Extras are expected to hold a serialized Order under "product".
            Order product = (Order) extras.getSerializable("product");
            String img_url = ApiConfig.baseUrl + product.image_guide;
            if (!img_url.endsWith("/"))
                img_url = UrlUtils.concat(img_url, "/");

            // Drops everything after the last slash and appends the factor, so ".../guide/" with
            // factor 3 becomes ".../guide/3".
            String sizedImageUrl = img_url.substring(0, img_url.lastIndexOf('/')) + "/" + factor;

            ImageView imgView = (ImageView) findViewById(R.id.overlay_border);
            Glide.with(this).load(sizedImageUrl).into(imgView);

        }
    }

    @Override
    protected void onDestroy() {
        // The receiver stays registered across pauses and is removed only here or when onResume
        // replaces it.
        if (finishReceiver != null) unregisterReceiver(finishReceiver);




        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 200:
                // Only a denied first result closes the screen; an empty result array is ignored.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_DENIED ) {
                    Toast.makeText(this, "Sorry!!!, you can't use this app without granting permission", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Flips between torch and off on each tap of the navigation icon.
            torchOn = !torchOn;
            if(torchOn) {
                cameraView.setFlash(Flash.TORCH);

            }else {
                cameraView.setFlash(Flash.OFF);


            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter finishFilter =  new IntentFilter();

        finishFilter.addAction("finishlongtong");
        // A new receiver replaces the previous one on every resume. The "finishlongtong" broadcast
        // closes this screen.
        if (finishReceiver != null) unregisterReceiver(finishReceiver);
        this.finishReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().contentEquals("finishlongtong"))
                    finish();
            }
        };
        // Not exported, so only this app can deliver the "finishlongtong" broadcast to it.
        ContextCompat.registerReceiver(this, finishReceiver, finishFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }


}
