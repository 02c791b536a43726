// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by the registries here):
// a tap on the photo, at x and y given as fractions (0..1) of the photo's width and height.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
