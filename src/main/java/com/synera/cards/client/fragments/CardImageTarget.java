/*
 * Glide target that receives a loaded image at the given size and shows it as the left drawable of
 * the information fragment's plastic name view.
 */
package com.synera.cards.client.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

class CardImageTarget extends SimpleTarget {

    CardImageTarget(InformationFragment informationFragment, int width, int height){
        super(width, height);
        this.fragment = informationFragment;
    }
    final InformationFragment fragment;

    @Override
    public void onResourceReady(Object resource, Transition transition) {
        // The resource is cast to Bitmap, so the request must load a bitmap, and the fragment must
        // still be attached for getContext to return a context.
        Bitmap bitmap = (Bitmap) resource;
        Drawable thumbBitmap = new BitmapDrawable(fragment.getContext().getResources(), bitmap);
        fragment.plasticNameView.setCompoundDrawablesWithIntrinsicBounds(thumbBitmap, null, null, null);
    }
}
