/*
 * Adds a message composer (text field, image button and send button) on top of a feed fragment,
 * and posts its content through a SimpleBundleTask that a subclass installs with setPoster. An
 * image can come from three places: the picker activity result and a file URL typed or pasted into
 * the text both set tempImagePath, while restored saved state sets pendingImage. submitComment
 * packs card id, text and image path into a Bundle, shows a progress dialog, disables sending and
 * passes the bundle and poster to executeTask. The send button's enabled state is recomputed from
 * the text and both image sources whenever the text changes, an image is picked or the view is
 * restored.
 */
package app.feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.synera.cards.yaowarat.R;
import com.synera.imagepickercropper.PickActivity;

import app.cards.AppUtils;
import app.cards.ImageFileLoader;
import app.task.SimpleBundleTask;

import java.io.File;

public class ChatBaseFragment extends FeedFragment2 {

    public Uri imageUri;
    public EditText commentText;
    public ImageButton sendButton, addImageButton;
    /**
     * Image restored from saved state; submitComment prefers it over tempImagePath, and a pasted
     * file path replaces it and deletes its cached file.
     */
    protected ImageFileLoader pendingImage = null;
    /**
     * Filesystem path of an image picked through PickActivity or pasted as a file URL; null when
     * there is none.
     */
    protected String tempImagePath = null;
    private ProgressDialog progressDialog;
    /**
     * Edge length passed to decodeSampledFile for the preview of a pasted path; set once in
     * onCreateView.
     */
    private int thumbSize;

    /**
     * Task that performs the post; it stays null until setPoster is called, and submitComment
     * passes it on as it is.
     */
    private SimpleBundleTask poster;

    public void resetInput() {
        commentText.setText("");
        commentText.setText("");
        addImageButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_holo_light, null));
        pendingImage = null;
        tempImagePath = null;
    }

    /**
     * Dismisses only a dialog that is showing, then nulls the field, so a second call does
     * nothing.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Called by the host when a post finished, either way: the progress dialog goes away.
     */
    public void updateComposer() {
        dismissProgress();
    }

    /**
     * Called by the host after a successful post: the sent text and image leave the composer.
     */
    public void resetPendingImage() {
        resetInput();
    }

    public void enableSend() {
        sendButton.setEnabled(true);
    }

    /**
     * Image source order is pendingImage, then tempImagePath, then text alone with a null image.
     * Example: text "hi" and no image gives msg "hi", image null, and the post goes out; empty
     * text with no image sends nothing and leaves the button and dialog untouched.
     */
    protected void submitComment() {
        Bundle parameters = new Bundle();

        String comment = commentText.getText().toString();
        parameters.putString("card_id", cardId);
        parameters.putString("msg", comment);

        boolean submit = false;
        if (pendingImage != null) {
            submit = true;
            parameters.putString("image", pendingImage.getFile());
        } else if (tempImagePath != null) {
            submit = true;
            parameters.putString("image", tempImagePath);
        } else if (comment != null && comment.length() >= 1) {
            submit = true;
            parameters.putString("image", null);
        }

        if (submit) {
            try {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.posting_progress));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (WindowManager.BadTokenException bte) {
                bte.printStackTrace();
            } catch (Exception ex) {
                progressDialog = null;
            }

            // Stays disabled until enableSend, a text change or an image pick enables it again, so
            // repeated taps cannot start a second post while this one runs.
            sendButton.setEnabled(false);
            executeTask(parameters, poster);
        }
    }

    public void clearComposer() {
        commentText.setText("");
        addImageButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_holo_light, null));
        pendingImage = null;
        tempImagePath = null;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    protected void setPoster(SimpleBundleTask poster) {
        this.poster = poster;
    }

    /**
     * The request code 1762 used here must match the case in onActivityResult, or the picked image
     * is never taken up.
     */
    protected void launchImagePicker() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Intent i = new Intent(context, PickActivity.class);
        startActivityForResult(i, 1762);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("mymy cardhome fragment activityresult", "" + requestCode + ";" + resultCode);
        switch (requestCode) {
            case 1762:
                if (resultCode == Activity.RESULT_OK) {
                    // The returned Uri's path is used directly as a file path for both the preview
                    // and the post, so only file-style Uris give a loadable image.
                    imageUri = data.getData();
                    if (imageUri != null) {
                        Glide.with(this).load(new File(imageUri.getPath())).into(addImageButton);
                        tempImagePath = imageUri.getPath();
                    }
                    // Enabled on any OK result, even when the returned Uri is null.
                    sendButton.setEnabled(true);
                } else {
                    // Error or Cancelled
                    boolean enable = (commentText.getText().toString().length() > 0);
                    sendButton.setEnabled(enable);
                    tempImagePath = null;
                    addImageButton.setImageResource(R.drawable.ic_camera_holo_light);
                    imageUri = null;
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("mymy cardhome oncreateview", "oncreateview");
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // For example, with density 2.0 the thumbnail size is 76.
        thumbSize = (int)(38 * density);
        commentText = rootView.findViewById(R.id.msg_comment_text);
        sendButton = rootView.findViewById(R.id.msg_send_button);
        addImageButton = rootView.findViewById(R.id.msg_add_image);

        sendButton.setEnabled(commentText.getText().toString().length() > 0);

        commentText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String commentText2 = commentText.getText().toString();
                // Send is allowed when there is text or either image source is set.
                sendButton.setEnabled((commentText.getText() != null && commentText2.length() > 0) || (tempImagePath != null) || (pendingImage != null));

                if (commentText2.startsWith("file")) {
                    String tp = commentText2.replace("file:///", "/");
                    if (new File(tp).exists()) {
                        tempImagePath = tp;
                        addImageButton.setImageBitmap(ImageFileLoader.decodeSampledFile(tempImagePath, thumbSize));
                        if (pendingImage != null)
                            AppUtils.deleteFile(pendingImage.getCacheName());
                        pendingImage = null;
                        // Clearing the text runs this watcher again, but "" does not start with
                        // "file", so the second pass only recomputes the send button.
                        commentText.setText("");
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Keys must match those written in onSaveInstanceState; the saved string is the toString
        // form of the previous pendingImage, fed back into the ImageFileLoader constructor.
        if (savedInstanceState != null) {
            String restoredText = savedInstanceState.getString("currentImageUri");
            Log.d("mymy save cardhome uri:", String.valueOf(restoredText));
            if (restoredText != null) {
                ImageFileLoader il = new ImageFileLoader(context, restoredText);
                addImageButton.setImageBitmap(il.loadBitmap());
                pendingImage = il;
            }

            // Read after pendingImage, so when both were saved the Glide preview replaces the
            // restored bitmap on the button, while submitComment still sends pendingImage first.
            tempImagePath = savedInstanceState.getString("currrentTempImage");
            if (tempImagePath != null && tempImagePath != null)
                Glide.with(this).load(new File(tempImagePath)).into(addImageButton);
        } else
            Log.d("mymy save cardhome save", "null");

        // Final send state after any restore: text or either image source enables it.
        sendButton.setEnabled(commentText.getText().toString().length() > 0 || pendingImage != null || tempImagePath != null);

        new Handler();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * pendingImage is stored through its toString form, which onCreateView hands back to
     * ImageFileLoader; tempImagePath is stored only when set, so an absent key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("mymy cardhome onsave", "yo");
        if (pendingImage != null) {
            String savedImage = pendingImage.toString();
            outState.putString("currentImageUri", savedImage);
            Log.d("mymy cardhome onsave1", savedImage);
        } else {
            Log.d("mymy cardhome onsave1", "null");
            outState.putString("currentImageUri", null);
        }
        if (tempImagePath != null) {
            Log.d("mymy cardhome onsave2", tempImagePath);
            outState.putString("currrentTempImage", tempImagePath);
        } else
            Log.d("mymy cardhome onsave2", "null");

        super.onSaveInstanceState(outState);
    }
}
