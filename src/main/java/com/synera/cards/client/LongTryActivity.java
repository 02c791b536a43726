/*
 * Try-on screen that lays a product overlay over the captured photo previewImage.jpg and lets the
 * user drag it, pinch to scale it and rotate it. Products come from the intent extras and a
 * RecyclerView adapter; picking one calls onProductSelected, which swaps the overlay and logo
 * through loadImages. Each touch on outputLayout goes first to the ScaleGestureDetector, then to
 * TransformGestureHandler for rotation, then to the activity's own drag code, which clamps the
 * overlay against the photo's size and screen position. Share renders outputLayout to a JPEG in
 * the cache and offers it through a chooser with an extra Save entry. A receiver registered in
 * onResume closes the screen when the finishlongtong broadcast arrives.
 */
package com.synera.cards.client;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.LongTongAdapter;
import app.cards.AppUtils;
import app.config.ApiConfig;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.synera.cards.client.models.Order;
import com.synera.cards.yaowarat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LongTryActivity extends BaseAppActivity implements LongTongAdapter.ProductSelectListener {
    private Context context;
    private BroadcastReceiver broadcastReceiver;
    private ImageView overlayImage;
    private ScaleGestureDetector scaleDetector;
    private TransformGestureHandler transformHandler;
    private ArrayList<Order> products;
    private Order order;
    private ImageView brandLogo;
    private int position;
    private TextView productNameView;
    /**
     * Running product of all pinch factors; it also drives the drag limits, because a scaled
     * overlay reaches beyond its unscaled bounds.
     */
    private float scale = 1f;
    private View labelView;
    private RecyclerView productList;
    private ImageView personImage;
    private View outputLayout;
    /**
     * Id of the first pointer, set on ACTION_DOWN, moved to the remaining finger on
     * ACTION_POINTER_UP and reset to -1 on up or cancel.
     */
    private int activePointerId;
    /**
     * Finger position and overlay position captured on ACTION_DOWN; each move places the overlay
     * at the start position plus the finger's total offset.
     */
    private float touchStartX;
    private float touchStartY;
    private float imageStartX;
    private float imageStartY;
    private Bundle extras;
    /**
     * True from ACTION_DOWN until the pointer in dragPointerId lifts; while it is set, further
     * downs do not reset the start values.
     */
    private boolean dragging;
    private int dragPointerId;
    /**
     * Holds 1 only until onCreate replaces it with 8 dp converted to pixels.
     */
    private int edgeMargin = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_try);

        final float REF_DPI = 160f;
        float MARGIN_DP = 8f;
        // Uses the physical horizontal dpi, not the density bucket: at an xdpi of 320 the margin
        // is 320 / 160 * 8 = 16 px, at 480 it is 24 px.
        int MARGIN_PX = Math.round(getResources().getDisplayMetrics().xdpi / REF_DPI * MARGIN_DP);

        edgeMargin = MARGIN_PX;

        Intent intent = getIntent();

        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                // Each key may be missing: order and products then stay null, and getInt returns 0
                // for position.
                order = (Order) extras.getSerializable("product");
                products = (ArrayList<Order>) extras.getSerializable("products");
                position = extras.getInt("position");
            }
        }

        context = this;
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar was just called, so an action bar exists here and the up arrow
        // routes to android.R.id.home, which finishes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        personImage = (ImageView) findViewById(R.id.person_image);

        productNameView = (TextView) findViewById(R.id.product_name);
        final File previewImage = new File(getCacheDir() + "/previewImage.jpg");

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        transformHandler = new TransformGestureHandler(new DragListener());



        labelView = findViewById(R.id.labelPreview);

        productList = findViewById(R.id.listproduct);
        // The activity is the adapter's ProductSelectListener, so tapping a product calls
        // onProductSelected; the list starts scrolled to the product that was passed in.
        productList.setAdapter(new LongTongAdapter(this, products, position, this));
        productList.scrollToPosition(position);


        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Granted shares at once; if the user denied before and a rationale should be
                // shown, a snackbar points to settings; otherwise the permission is requested with
                // code 1247, which onRequestPermissionsResult handles.
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    shareImage();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // outputLayout is only assigned further down in onCreate, but clicks arrive
                    // after onCreate returns, so it is set by then.
                    AppUtils.showSettingsSnackbar(outputLayout, "For share image please enable storage permission", context);

                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1247);
                }
            }
        });


        imageStartX = 0;
        imageStartY = 0;


        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        Glide.with(this).applyDefaultRequestOptions(options)
                .load(previewImage).into(personImage);

        // Runs on every layout pass and is never removed, so imageLocation always holds the
        // photo's current screen position that the horizontal drag limit reads.
        personImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                personImage.getLocationOnScreen(imageLocation);
                Log.d("mymy", "test");
            }
        });

        overlayImage = (ImageView) findViewById(R.id.overlay);
        brandLogo = (ImageView) findViewById(R.id.brand_logo);

        // With a null order loadImages does nothing and the overlay stays empty until a product is
        // picked.
        loadImages(order);
        outputLayout = findViewById(R.id.output_layout);


        outputLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();

                // Both detectors see every event before the drag code; scaling and rotation change
                // the view's scale and rotation, while the code below only changes its X and Y.
                scaleDetector.onTouchEvent(motionEvent);

                transformHandler.onTouchEvent(motionEvent);

                if (motionEvent.getPointerCount() > 1) {
                    // Midpoint of the first two pointers, recomputed on every multi-touch event.
                    focusX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2f;
                    focusY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2f;

                }

                Log.e("action", "action:" + action);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        // Start values are taken only when no drag is active, so a stray down
                        // during a drag does not move the anchor.
                        if (!dragging) {

                            final int pointerIndex = motionEvent.getActionIndex();
                            final float x = motionEvent.getX();
                            final float y = motionEvent.getY();

                            overlayImage.getLocationOnScreen(overlayLocation);

                            touchStartX = x;
                            touchStartY = y;

                            imageStartX = overlayImage.getX();
                            imageStartY = overlayImage.getY();

                            Log.d("action", "action:" + action + ";" + touchStartX + "," + touchStartY);

                            activePointerId = motionEvent.getPointerId(0);//get first finger id
                            dragging = true;
                            dragPointerId = motionEvent.getPointerId(pointerIndex);//get finger id from index
                        }


                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:


                        break;
                    case MotionEvent.ACTION_MOVE:

                        // For ACTION_MOVE the action index is 0, so this checks the first
                        // pointer's id, and getX() and getY() also read that pointer.
                        final int pointerIndex = motionEvent.getActionIndex();
                        if (dragging) {
                            final int pointerId = motionEvent.getPointerId(pointerIndex);

                            if (dragPointerId == pointerId) {

                                final float x = motionEvent.getX();
                                final float y = motionEvent.getY();
                                // With the view pivot at its centre, scaling pushes each edge out
                                // by (scale - 1) / 2 of the size: at scale 1.5 and width 200,
                                // likeScale is 0.25, so 50 px stick out on each side.
                                float likeScale = (scale - 1) / 2;
                                int overlayImageWidth = overlayImage.getWidth();
                                int overlayImageHeight = overlayImage.getHeight();
                                int personImageWidth = personImage.getWidth();
                                int personImageHeight = personImage.getHeight();

                                final float deltaX = x - touchStartX;
                                final float deltaY = y - touchStartY;

                                float moveX = deltaX;
                                float moveY = deltaY;

                                // Horizontal limit
                                if (imageStartX + x - touchStartX < imageLocation[0] + overlayImageWidth * likeScale) {
                                    moveX = imageLocation[0] - imageStartX + overlayImageWidth * likeScale;
                                } else if (imageStartX + x - touchStartX + overlayImageWidth * scale > imageLocation[0] + personImageWidth + overlayImageWidth * likeScale) {
                                    moveX = imageLocation[0] + personImageWidth - imageStartX - overlayImageWidth * scale + overlayImageWidth * likeScale;
                                }

                                // Vertical limit
                                if (imageStartY + y - touchStartY < 0 + overlayImageHeight * likeScale + edgeMargin) {
                                    moveY = 0 - imageStartY + overlayImageHeight * likeScale + edgeMargin;
                                } else if ((imageStartY + y - touchStartY + overlayImageHeight * scale) > (overlayImageHeight * scale * 0.6 + personImageHeight + overlayImageHeight * likeScale + edgeMargin)) {
                                    moveY = (personImageHeight - imageStartY - overlayImageHeight * scale + overlayImageHeight * likeScale + edgeMargin) + overlayImageHeight * scale * 0.6f;
                                }

                                // Position is always start plus offset, never added to the current
                                // X and Y, so clamping on one move cannot build up drift over
                                // later moves.
                                overlayImage.setX(imageStartX + moveX);
                                overlayImage.setY(imageStartY + moveY);

                            }
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        final int upIndex = motionEvent.getActionIndex();
                        if (motionEvent.getPointerId(upIndex) == activePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = upIndex == 0 ? 1 : 0;
                            touchStartX = motionEvent.getX(upIndex);
                            touchStartY = motionEvent.getY(upIndex);
                            activePointerId = motionEvent.getPointerId(newPointerIndex);
                        }
                        if (dragging) {
                            final int pointerId = motionEvent.getPointerId(upIndex);
                            // Dragging ends only when the lifted finger is the one that started
                            // the drag.
                            if (dragPointerId == pointerId) {
                                dragging = false;
                            }
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:

                        // Cancel resets only the active pointer id; dragging is not changed here.
                        activePointerId = -1;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (dragging) {
                            final int pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
                            if (dragPointerId == pointerId) {
                                dragging = false;
                            }
                        }
                        activePointerId = -1;
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        break;

                }

                // Returning true keeps the whole gesture on outputLayout so the following move and
                // up events arrive here.
                return true;
            }
        });


    }

    /**
     * Midpoint of the first two pointers, written by the touch listener on each event with more
     * than one pointer.
     */
    float focusX;
    float focusY;

    /**
     * Returning true marks each event as handled, so the next getScaleFactor() is relative to this
     * event and multiplying them in scaleOverlay gives the total zoom.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

            scaleOverlay(LongTryActivity.this, scaleGestureDetector.getScaleFactor());

            return true;
        }
    }

    /**
     * Only rotation is taken from TransformGestureHandler; each angle it reports is handed to
     * rotateOverlay.
     */
    class DragListener extends TransformGestureHandler.TransformListener {
        @Override
        public void onRotate(float angle, float px, float py) {
            rotateOverlay(LongTryActivity.this, angle, px, py);
        }
    }

    /**
     * Sum of every angle passed to rotateOverlay, applied as the overlay's rotation in degrees.
     */
    float rotation = 0;

    /**
     * px and py are not used; the pivot is always the view centre, in integer pixels (a width of
     * 201 gives 100), which keeps rotation and scaling about the same point the drag limits
     * assume.
     */
    static void rotateOverlay(LongTryActivity activity, float angle, float px, float py) {
        activity.rotation += angle;
        activity.overlayImage.setPivotX(activity.overlayImage.getWidth() / 2);
        activity.overlayImage.setPivotY(activity.overlayImage.getHeight() / 2);

        activity.overlayImage.setRotation(activity.rotation);
    }


    /**
     * Factors multiply, so two pinch steps of 1.1 give 1.21; no bounds are applied to the result.
     */
    static void scaleOverlay(LongTryActivity activity, float scaleFactor) {
        activity.scale *= scaleFactor;
        //масштабируем объект
        activity.overlayImage.setScaleX(activity.scale);
        activity.overlayImage.setScaleY(activity.scale);
    }

    /**
     * imageLocation is filled by the layout listener on personImage, overlayLocation on each
     * ACTION_DOWN.
     */
    private int[] imageLocation = new int[2];
    int[] overlayLocation = new int[2];

    /**
     * Loads the product's try-on overlay and brand logo into their views and shows the product
     * name; a null item changes nothing, and the overlay's position, scale and rotation are left
     * as they are.
     */
    private void loadImages(Order item) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);

        float density = getResources().getDisplayMetrics().density;
        // The path segment chosen is at least 2 and otherwise density rounded up: 1.5 gives 2, 2.0
        // gives 2, 2.625 gives 3, 3.5 gives 4.
        int thumbnailSize = 2;
        if (density > 2) {
            thumbnailSize = (int) Math.ceil(density);
        }

        if (item != null) {
            String normalImage = ApiConfig.baseUrl + item.image_try;
            // Everything after the last slash is replaced, so baseUrl + "a/b/x" becomes baseUrl +
            // "a/b/3" at density 2.625.
            normalImage = normalImage.substring(0, normalImage.lastIndexOf('/')) + "/" + thumbnailSize;
            Glide.with(this).applyDefaultRequestOptions(options)
                    .load(normalImage).into(overlayImage);

            productNameView.setText(item.product_name);
            normalImage = ApiConfig.baseUrl + item.image_logo;
            Glide.with(this).applyDefaultRequestOptions(options)
                    .load(normalImage).into(brandLogo);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.try_long_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.camera_retake:

                // Opens the camera with the same extras while this screen stays open; there is no
                // return in this case, so it falls through to super.
                Intent camera = new Intent(this, LongCameraLegacyActivity.class);
                if (extras != null) {
                    camera.putExtras(extras);

                }
                startActivity(camera);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        // Unregistered here and not in onPause, so the receiver lives from the first resume until
        // the activity is destroyed.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1247 is the code the share button uses; only the first grant result is checked, which is
        // the one permission requested.
        if (requestCode == 1247) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareImage();
            } else {
                AppUtils.showCustomToast("For share image please enable storage permission", context);
            }
        }
    }

    /**
     * Renders outputLayout into a JPEG at images/image.jpg in the cache, turns it into a content
     * URI and opens a chooser listing every app that takes an image through ACTION_SEND, plus a
     * Save entry for SaveActivity.
     */
    public void shareImage() {

        PackageManager pm = this.context.getPackageManager();
        Intent shareIntent = null;
        shareIntent = new Intent(Intent.ACTION_SEND);


        Context context = this.context;
        View v1 = outputLayout;

        // The bitmap uses the layout's current size, so the layout must already be measured;
        // Bitmap.createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(v1.getWidth(),
                v1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = v1.getBackground();
        // The background, or plain white when there is none, is painted first so areas the views
        // leave transparent come out opaque in the JPEG.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor((Color.WHITE));
        v1.draw(canvas);

        File cachePath = new File(context.getCacheDir(), "images");
        try {

            cachePath.mkdirs();
            // Each share overwrites images/image.jpg. On failure the error is printed and nothing
            // is shared.
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.jpg");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.getLocalizedMessage();
            e.printStackTrace();
            return;
        }

        //---Share File---
        Uri uri = FileProvider.getUriForFile(context, "com.synera.cards.yaowarat.provider", new File(cachePath + "/image.jpg"));
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(uri, this.getContentResolver().getType(uri));
        // The file reaches the target through EXTRA_STREAM, and FLAG_GRANT_READ_URI_PERMISSION
        // lets it read the content URI.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");

        // Each matching app gets its own intent pinned to its package, labelled and iconed from
        // its ResolveInfo, so it shows as a separate initial target.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        List<LabeledIntent> labelInfoList = new ArrayList<LabeledIntent>();

        int size = resInfo.size();
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, this.getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            LabeledIntent labeledIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.getIconResource());
            labelInfoList.add(labeledIntent);
        }

        Intent saveIntent = new Intent(this.context, SaveActivity.class);
        saveIntent.putExtra("image_uri", uri);
        // cardId comes from the currently selected product, and is omitted when there is none.
        if (order != null) {
            saveIntent.putExtra("card_id", order.cardId);
        }
        // The app's own package is given as the source of the label and icon; picking this entry
        // opens SaveActivity with the image URI and, when a product is selected, its card id.
        LabeledIntent saveLabeledIntent = new LabeledIntent(saveIntent, "com.synera.cards.yaowarat", "Save", R.drawable.ic_image_save);
        labelInfoList.add(saveLabeledIntent);

        Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
        // The labelled intents, Save last, go in as EXTRA_INITIAL_INTENTS and appear in the
        // chooser alongside the targets found for shareIntent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, labelInfoList.toArray(new LabeledIntent[]{}));
        startActivity(chooserIntent);
    }

    @Override
    public void onProductSelected(Order product, int position) {
        order = product;
        loadImages(product);

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Resume runs many times, so this guard keeps a single registered receiver.
        if (broadcastReceiver != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finishlongtong");

        // Registered on the first resume and kept until onDestroy so LongPreviewActivity's Use
        // action can close this screen before starting a new one.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.contentEquals("finishlongtong")) {
                    finish();
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the one
        // LongPreviewActivity sends.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
