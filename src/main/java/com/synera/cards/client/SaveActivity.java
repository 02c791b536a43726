/*
 * Saves a cached image to the gallery, opens it in a viewer and then closes. onCreate decodes
 * images/image.jpg from the cache directory and passes it, with the intent's card_id, to
 * AppUtils.saveBitmapToGallery. It starts an ACTION_VIEW intent only when a Uri comes back, and
 * finish runs in either case.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import app.cards.AppUtils;

import com.synera.cards.yaowarat.R;

import java.io.File;

public class
SaveActivity extends BaseAppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        Intent intent=getIntent();
        String cardId=intent.getStringExtra("card_id");
        File imagePath = new File(getCacheDir(), "images");
        String fileName="image";
        fileName=imagePath+"/"+fileName+".jpg";
        Bitmap bitmap= BitmapFactory.decodeFile(fileName);
        final Uri imageUri=AppUtils.saveBitmapToGallery(SaveActivity.this,bitmap, "Saved an image", cardId,"",null);

        if(imageUri!=null)
        {
            Intent intent1 = new Intent();
            intent1.setAction(android.content.Intent.ACTION_VIEW);
            intent1.setDataAndType(imageUri, "image/*");
            startActivity(intent1);
        }
finish();
    }
}
