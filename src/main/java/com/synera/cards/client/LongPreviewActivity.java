/*
 * Shows a captured image from the cache file previewImagetmp.jpg and lets the user accept or
 * reject it. Use copies that temp file to previewImage.jpg, broadcasts the finishlongtong action
 * so an open LongTryActivity closes, then starts a new LongTryActivity with the same extras and
 * finishes. Retake deletes the temp file and finishes. The intent extras are stored in onCreate
 * and passed on unchanged.
 */
package com.synera.cards.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.synera.cards.yaowarat.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class LongPreviewActivity extends BaseAppActivity {
    /**
     * Set to this activity in onCreate so the anonymous click listener has a Context for the
     * broadcast and the new intent.
     */
    private Context hostContext;
    private Bundle extras;


    public static final int NO_FLAG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = this;
        setContentView(R.layout.activity_long_preview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView imageView = (ImageView) findViewById(R.id.preview_image);
        File previewImage = new File(getCacheDir() + "/previewImagetmp.jpg");

        Intent intent = getIntent();

        if (intent != null) {
            // The whole bundle is kept so it can be forwarded as is; it stays null when there is
            // no intent or it carries no extras.
            extras = intent.getExtras();

        }

        // The caches are skipped so a new capture at the same path is not served from an earlier one.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        Glide.with(this).applyDefaultRequestOptions(options)
                .load(previewImage).into(imageView);


        findViewById(R.id.use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both paths are rebuilt from getCacheDir() at click time and must match the names
                // used when loading the preview and in LongTryActivity.
                File imagetmp = new File(getCacheDir() + "/previewImagetmp.jpg");
                File image = new File(getCacheDir() + "/previewImage.jpg");

                try (FileInputStream fileInputStream = new FileInputStream(imagetmp);
                     FileOutputStream fileOutputStream = new FileOutputStream(image)) {

                    FileChannel src = fileInputStream.getChannel();
                    FileChannel dest = fileOutputStream.getChannel();

                    // Copies the temp file to previewImage.jpg, which LongTryActivity loads. If
                    // the copy fails, the error is printed and the preview screen stays open.
                    src.transferTo(0, src.size(), dest);

                    fileInputStream.close();
                    fileOutputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning here skips the broadcast and navigation, so a failed copy leaves
                    // the user on this screen.
                    return;
                }

                Context context = hostContext;
                Intent finishIntent = new Intent();
                finishIntent.setAction("finishlongtong");
                // LongTryActivity registers a receiver for this action and calls finish() on it,
                // so an already open try-on screen is closed before the new one opens.
                context.sendBroadcast(finishIntent);

                Intent tryLong = new Intent(hostContext, LongTryActivity.class);
                if (extras != null) {
                    // Forwarding the extras gives LongTryActivity the product, product list and
                    // position it reads in its own onCreate.
                    tryLong.putExtras(extras);
                }


                startActivity(tryLong);
                finish();

            }
        });

        findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File imagetmp = new File(getCacheDir() + "/previewImagetmp.jpg");

                // The result of delete() is ignored, so a temp file that is already missing is not
                // treated as an error.
                imagetmp.delete();
                finish();

            }
        });
    }


}
