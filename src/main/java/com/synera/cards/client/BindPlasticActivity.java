/*
 * Lets the user attach a plastic card code to an online card, or remove the code it already has.
 * updateViews reads the card's plastic_code from the card provider to pick the mode (isBound),
 * then sets the button text, input visibility and card image. A confirmation dialog calls
 * submitBinding, which runs a BindPlasticTask through a retained TaskFragment. The task callbacks
 * flip the mode and, on success, start a description refresh, set result code 2 and finish. Codes
 * can be typed, passed in by the launching intent, or scanned through QrScannerActivity after a
 * camera permission check.
 */
package com.synera.cards.client;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.cards.AppUtils;
import app.cards.ImageLoader;
import app.config.ApiConfig;
import app.feed.TaskFragment;
import qrcode.QrCodeGenerator;
import app.task.BaseBundleTask;
import app.task.BindPlasticTask;
import app.task.OnlineDescriptionTask;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.yaowarat.R;

public class BindPlasticActivity extends ToolAppActivity implements View.OnClickListener, BaseBundleTask.TaskCallback {
    EditText plasticInput;
    Button bindButton;
    private ProgressDialog progressDialog;
    private TaskFragment taskFragment;
    /**
     * True when the provider holds a usable plastic code for this card, so the button removes it;
     * false means the button adds the typed code. updateViews sets it and a successful task flips
     * it.
     */
    boolean isBound = true;
    private String cardId;
    /**
     * Read from the launching intent only on a fresh start and never saved, so the already-bound
     * error or the confirm dialog in updateViews appears once, not again after recreation.
     */
    private String initialCode = null;

    /**
     * In remove mode the plastic sent is the stored code from the provider; in add mode it is the
     * text in plasticInput. isbind is the inverse of isBound, so true means add. isProfile is true
     * only on the retry after the profile screen returns.
     */
    private void submitBinding(Boolean isProfile) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hide the keyboard if a view has focus
        if (mgr != null) {
            View view = this.getCurrentFocus();
            if (view != null) {
                mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        String plastic = "";
        Bundle args = new Bundle();

        args.putString("card_id", cardId);
        if (isBound)
            plastic = getPlasticCode();
        else
            plastic = plasticInput.getText().toString();
        args.putString("plastic", plastic);
        args.putBoolean("isbind", !isBound);
        args.putBoolean("profile", isProfile);
        BindPlasticTask task = new BindPlasticTask(this, this);
        // The task runs only once onCreate has attached the retained fragment; before that the
        // call does nothing.
        if (taskFragment != null) {
            taskFragment.executeTask(args, task);
        }
    }

    /**
     * Returns the stored plastic code with all spaces removed, e.g. "1234 5678" becomes
     * "12345678". It returns null when no row matches or when the query or read throws, and a
     * non-null cursor is closed in every case.
     */
    private String getPlasticCode() {
        String code = null;
        Cursor cur = null;
        try {
            ContentResolver cr = getContentResolver();
            Uri uri = CardProvider.CARDS_ONLINE_URI;
            String[] Projection = new String[]{"plastic_code"};
            String Selection = "_id like ? ";
            String[] SelectionArgs = new String[]{cardId};
            cur = cr.query(uri, Projection, Selection, SelectionArgs, null);
            if (cur != null && cur.moveToFirst()) {

                code = cur.getString(0).replace(" ", "");
            }
        } catch (Exception ignored) {

        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return code;
    }

    /**
     * Rebuilds the screen for the current card and sets isBound. In add mode the image comes from
     * the plastic_card_back_img column; in remove mode it comes from plastic_card_img. Either way
     * the value is prefixed with ApiConfig.baseUrl and plastic_card is the placeholder.
     */
    private void updateViews() {
        bindButton = findViewById(R.id.bind_plastic);
        bindButton.setOnClickListener(this);
        View v = findViewById(R.id.barcode_scan);
        v.setOnClickListener(this);
        plasticInput = findViewById(R.id.plastic_id);
        String plasticcode = getPlasticCode();

        // The literal text "null" counts as a missing code, just like null or an empty string.
        if (plasticcode == null || plasticcode.isEmpty() || plasticcode.contentEquals("null")) {
            bindButton.setText(getString(R.string.add_pastic));
            plasticInput.setVisibility(View.VISIBLE);
            ContentResolver cr = getContentResolver();
            Uri uri = CardProvider.CARDS_ONLINE_URI;
            String[] Projection = new String[]{"plastic_card_back_img"};
            String Selection = "_id like ? ";
            String CardImageUrl = null;
            // In add mode cardId may be null, so the image query is skipped and no image is
            // loaded. The remove branch needs no check, because a code was already found for this
            // cardId.
            if (cardId != null) {
                String[] SelectionArgs = new String[]{cardId};
                Cursor cur = cr.query(uri, Projection, Selection, SelectionArgs, null);
                if (cur != null && cur.moveToFirst()) {
                    CardImageUrl = ApiConfig.baseUrl + cur.getString(0);
                }
                if (cur != null) {
                    cur.close();
                }

            }
            if (CardImageUrl != null && !CardImageUrl.isEmpty()) {
                ImageView cardImg = findViewById(R.id.plastic_img);
                ImageLoader.getInstance(this).loadPlaceholder(CardImageUrl, cardImg, R.drawable.plastic_card, 0, 0, 2);
            }
            isBound = false;
        } else {
            isBound = true;
            bindButton.setText(getString(R.string.remove_plastic));
            plasticInput.setVisibility(View.GONE);
            ContentResolver cr = getContentResolver();
            Uri uri = CardProvider.CARDS_ONLINE_URI;
            String[] Projection = new String[]{"plastic_card_img"};
            String Selection = "_id like ? ";
            String CardImageUrl = null;
            String[] SelectionArgs = new String[]{cardId};
            Cursor cur = cr.query(uri, Projection, Selection, SelectionArgs, null);
            if (cur != null && cur.moveToFirst()) {
                CardImageUrl = ApiConfig.baseUrl + cur.getString(0);
            }
            if (cur != null) {
                cur.close();
            }
            ImageView cardImg = findViewById(R.id.plastic_img);
            ImageLoader.getInstance(this).loadPlaceholder(CardImageUrl, cardImg, R.drawable.plastic_card, 0, 0, 2);
        }
        // An incoming code is put into the input. In remove mode it is rejected with the
        // already-bound error; otherwise the user is asked to confirm adding it.
        if (initialCode != null) {
            plasticInput.setText(initialCode);
            if (isBound) {
                AppUtils.showErrorDialog(getString(R.string.MSG_AREADY_BIND), this);

            } else
                showConfirmDialog();
        }
        PlasticCodeWatcher plasticCodeChanged = new PlasticCodeWatcher(this);
        plasticInput.addTextChangedListener(plasticCodeChanged);
        // In add mode the button starts disabled while the input is empty; later edits reach the
        // PlasticCodeWatcher registered just above.
        if (plasticInput.length() <= 0 && !isBound)
            bindButton.setEnabled(false);

    }

    /**
     * The dialog's OK button is the only UI path to submitBinding. The title and message follow
     * isBound at the moment the dialog is built.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder customAlert = new AlertDialog.Builder(this);
        String title = getString(R.string.alert_title_confirm_add);
        String message = getString(R.string.alert_msg_confirm_add);
        if (isBound) {
            title = getString(R.string.alert_title_confirm_remove);
            message = getString(R.string.alert_msg_confirm_remove);
        }
        customAlert.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitBinding(false);
                    }
                });
        AlertDialog alert = customAlert.create();
        alert.show();
    }

    private void startQrScan() {
        Intent intent = new Intent(BindPlasticActivity.this, QrScannerActivity.class);
        // Request code 120 is matched in onActivityResult to read the scanned code.
        startActivityForResult(intent, 120);
    }

    /**
     * Opens the scanner at once when camera permission is held. If the system reports that a
     * rationale should be shown, a snackbar pointing to settings appears instead of a new request.
     * Otherwise permission is requested with code 1235, which onRequestPermissionsResult handles.
     */
    private void requestCameraAndScan() {
        int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startQrScan();
            return;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            AppUtils.showSettingsSnackbar(findViewById(R.id.content), "For qr scan please allow camera permission", BindPlasticActivity.this);
        } else
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1235);
    }


    /**
     * Handles two results: 100 from the profile screen opened after error 311, and 120 from the
     * scanner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String user_url = extras.getString("url");
                    String[] uid_str = user_url.split("/");
                    String uid = uid_str[7];
                    AppUtils.setUsername(this, uid);
                }
                // The username is stored whenever extras exist, but the bind is retried with
                // profile set only when the profile screen returned RESULT_OK.
                if (resultCode == RESULT_OK) {
                    submitBinding(true);
                }
            }
        } else if (requestCode == 120) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String code = extras.getString("result");
                        String plasticcode = extras.getString("code");
                        // A ready code under "code" takes priority over the raw "result" text.
                        if (plasticcode != null && !plasticcode.isEmpty()) {
                            plasticInput.setText(plasticcode);
                            showConfirmDialog();
                        } else {

                            if (code.startsWith("ldcd://BP")) {
                                String[] codeField = code.split(":");
                                String codeid;
                                String plactiCode;
                                try {
                                    codeid = codeField[2].substring(1);
                                    codeid = "OL" + Integer.valueOf(codeid);
                                    plactiCode = codeField[3];
                                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                                    AppUtils.showErrorDialog("Use wrong plastic cards", this);
                                    return;
                                }
                                if (codeid.contentEquals(cardId)) {
                                    plasticInput.setText(plactiCode);
                                    showConfirmDialog();
                                } else {
                                    AppUtils.showErrorDialog("Use wrong plastic cards", this);
                                }
                            } else {
                                // Any other scanned text is used as the plastic code unchanged.
                                plasticInput.setText(code);
                                showConfirmDialog();
                            }
                        }
                    }
                }
            }
        }


    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.bind_plastic) {
            showConfirmDialog();
        } else if (id == R.id.barcode_scan) {
            requestCameraAndScan();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_plastic);

        if (savedInstanceState != null) {
            cardId = savedInstanceState.getString("card_id");
        } else {
            Intent i = getIntent();
            cardId = i.getStringExtra("card_id");
            initialCode = i.getStringExtra("code");
        }
        updateViews();
        FragmentManager fm = getSupportFragmentManager();
        taskFragment = (TaskFragment) fm.findFragmentByTag("task");

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            fm.beginTransaction().add(taskFragment, "task").commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // The toolbar add-photo item starts the same permission-and-scan path as the scan view.
        if (id == R.id.action_add_photo) {
            requestCameraAndScan();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPreExecute() {
        // Shown at each task start and dismissed in onPostExecute.
        progressDialog = ProgressDialog.show(BindPlasticActivity.this, "", getString(R.string.binding));
    }

    @Override
    public void onProgressUpdate(Bundle progress) {

    }

    @Override
    public void onCancelled() {

    }

    /**
     * The result Bundle's "task" entry tells which task finished. A bindplastic result flips the
     * mode on success or reports an error; any other task's result only triggers updateViews.
     */
    @Override
    public void onPostExecute(Object result) {

        Bundle msgBundle = (Bundle) result;
        // The updateinformation broadcast goes out only when the progress dialog was still showing
        // at this point.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            AppUtils.broadcastAction(this,"updateinformation");
        }

        if (msgBundle.getString("task").contentEquals("bindplastic")) {

            // On success the mode is flipped to match the new state. The description task then
            // starts, and the activity finishes with result code 2 and a refresh message.
            if (msgBundle.getBoolean("status")) {
                if (isBound) {
                    bindButton.setText(getString(R.string.add_pastic));
                    plasticInput.setVisibility(View.VISIBLE);
                    isBound = false;
                } else {
                    isBound = true;
                    bindButton.setText(getString(R.string.remove_plastic));
                    plasticInput.setVisibility(View.GONE);
                }

                Bundle bundle = new Bundle();
                bundle.putString("CardID", cardId);
                OnlineDescriptionTask task = new OnlineDescriptionTask(this, this);
                taskFragment.executeTask(bundle, task);
                Intent intent = new Intent();
                intent.putExtra("MESSAGE", "refresh");
                setResult(2, intent);
                BindPlasticActivity.this.finish();
            } else {
                int errorCode = msgBundle.getInt("code");

                // Error 311 while adding opens ProfileActivity for the current user with request
                // code 100, and onActivityResult then retries the bind. In remove mode, or for any
                // other code, the server message is shown instead.
                if ((!isBound) && (msgBundle.getInt("code") == 311)) {
                    Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                    intent.putExtra("uid", QrCodeGenerator.getUserInfo(this)[0]);
                    intent.putExtra("cardid", cardId);
                    intent.putExtra("profile", true);
                    startActivityForResult(intent, 100);
                } else {
                    AppUtils.showErrorDialog(msgBundle.getString("msg"), this);
                }
            }
        } else {
            updateViews();
        }

    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onAllFinished() {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the code used in requestCameraAndScan is handled, and an empty grant array
            // counts as a denial.
            case 1235:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startQrScan();
                } else {
                    AppUtils.showCustomToast(getString(R.string.ask_qr_permission), this);
                }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // cardId is the only saved state; isBound and the views are rebuilt from the provider by
        // updateViews.
        if (cardId != null) {
            outState.putString("card_id", cardId);
        }
        super.onSaveInstanceState(outState);
    }
}
