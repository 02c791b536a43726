/*
 * Shows a payment QR code with account name, account id, total and an optional expiry, and can
 * save a copy of it to the gallery. Two layouts are inflated: the visible dialog, and a second
 * save layout that is not returned from onCreateView. Every setter writes to both layouts, so the
 * saved copy matches what is shown. Setters also store their values in fields, so they can be
 * called before the views exist; onCreateView then fills the views from those fields, which
 * onSaveInstanceState and savedInstanceState carry across recreation. Saving first checks the
 * storage permission and, when the permission has to be requested, finishes in
 * onRequestPermissionsResult.
 */
package app.feed

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.cards.AppUtils
import app.listeners.ManagingClickListener
import app.listeners.ManagingClickRouter
import qrcode.QrCodeGenerator
import com.synera.cards.yaowarat.R
import java.util.Locale

class QrPaymentDialog : DialogFragment() {
    private var mAccountNameView: TextView? = null
    private var mAccountIdView: TextView? = null
    private var mQrImageView: ImageView? = null
    private var mQrPromptPayImageView: ImageView? = null
    private var mQrProgress: View? = null
    private var mTotalValueView: TextView? = null
    private var mExpireView: TextView? = null
    /**
     * Root of the visible layout; the storage snackbar is anchored to it, and handleSaveClick
     * passes it to captureViewToGallery.
     */
    private var mDialogView: View? = null
    /**
     * Root of the save_qrpayment layout, which holds copies of the QR, account, total and expiry
     * views; both save paths pass it to captureViewToGallery.
     */
    private var mSaveView: View? = null
    /**
     * True from show() until onDismiss, and saved and restored with the instance state, so
     * isShowing() still reflects it after recreation.
     */
    private var mIsShowing = false
    private var mSaveButton: Button? = null
    private var mSaveQrImageView: ImageView? = null
    private var mSaveAccountNameView: TextView? = null
    private var mSaveAccountIdView: TextView? = null
    private var mSaveTotalValueView: TextView? = null
    private var mSaveExpireView: TextView? = null

    /**
     * Saves only when WRITE_EXTERNAL_STORAGE is already granted. When the system says a rationale
     * is due, it shows a snackbar instead. Otherwise it requests the permission with request code
     * SENDQR, and onRequestPermissionsResult completes the save.
     */
    fun handleSaveClick(view: View) {
        if (context?.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED// Check self permission return the permission status
        ) {
            AppUtils.captureViewToGallery(context, mDialogView, mSaveView, getString(R.string.savereceipt), cardId, getString(R.string.save_qr))
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Should we show an explanation?
            AppUtils.showSettingsSnackbar(mDialogView, "For save image please enable storage permission", context)
        } else { // No explanation needed, we can request the permission.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), SENDQR)
        }
    }

    private var accountName = ""
    private var expireTime: Long = 0

    /**
     * Updates the dialog and save-layout views when they exist, and keeps the value in accountName
     * so that onCreateView and onSaveInstanceState can use it later.
     */
    fun setAccountName(account: String) {
        mAccountNameView?.text = account
        mSaveAccountNameView?.text = account
        accountName = account
    }

    private var accountId = ""
    /**
     * Same pattern as setAccountName: both views if present, plus the accountId field.
     */
    fun setAccountId(id: String) {
        mAccountIdView?.text = id
        mSaveAccountIdView?.text = id
        accountId = id
    }

    /**
     * Null or empty input sets expireTime to 0 and hides both expiry views, matching the
     * DEFAULT_FLAG check in onCreateView. Any other string must parse as a Long, or toLong throws
     * NumberFormatException. For example, "1500" becomes 1500, which is formatted by
     * AppUtils.formatDateTimeSeconds into the valid_until text on both views.
     */
    fun setExpireTime(s: String?) {
        if (s.isNullOrEmpty()) {
            expireTime = 0
            mExpireView?.visibility = View.GONE
            mSaveExpireView?.visibility = View.GONE
        } else {
            expireTime = s.toLong()
            mExpireView?.visibility = View.VISIBLE
            mExpireView?.text = getString(R.string.valid_until, AppUtils.formatDateTimeSeconds(expireTime, Locale.getDefault()))
            mSaveExpireView?.visibility = View.VISIBLE
            mSaveExpireView?.text =getString(R.string.valid_until, AppUtils.formatDateTimeSeconds(expireTime, Locale.getDefault()))
        }
    }

    private var qr = ""
    private var totalValue = ""
    private var cardId = ""
    /**
     * Only stored; it is an argument to captureViewToGallery and is saved with the instance state.
     */
    fun setCardId(cardid: String) {
        cardId =cardid
    }
    /**
     * Blank text (empty or whitespace only) hides the QR and logo, shows the progress view and
     * disables the save button. Any other text is encoded once into one bitmap that is shared by
     * the dialog and save-layout images, and saving is enabled.
     */
    fun setQr(qrtext: String) {
        if(qrtext.isBlank()) {
            qr = qrtext
            mQrImageView?.visibility = View.GONE
            mQrPromptPayImageView?.visibility = View.GONE
            mQrProgress?.visibility = View.VISIBLE
            mSaveButton?.isEnabled = false
        }else{
            val qrBitmap = QrCodeGenerator.generate(qrtext, 800)
            mQrImageView?.setImageBitmap(qrBitmap)
            mSaveQrImageView?.setImageBitmap(qrBitmap)
            mQrImageView?.visibility = View.VISIBLE
            mQrPromptPayImageView?.visibility = View.VISIBLE
            mQrProgress?.visibility = View.GONE
            mSaveButton?.isEnabled = true
            qr = qrtext
        }
    }
    fun setTotalValue(value: String) {
        totalValue = value
        mTotalValueView?.text = totalValue
        mSaveTotalValueView?.text = totalValue
    }


    fun isShowing() : Boolean{
        return mIsShowing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment instance across configuration changes, so the stored fields survive
        // even without the Bundle; onDestroyView checks this flag.
        retainInstance = true
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The title feature has to be requested before the dialog content is set, so this runs
        // before the layout is returned.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialogView = inflater.inflate(R.layout.dialog_show_qrpayment, container, false)
        // Inflated without a parent and never added to one here; it exists only to be captured
        // when saving.
        mSaveView =  inflater.inflate(R.layout.save_qrpayment, container, false)
        mQrImageView = mDialogView?.findViewById(R.id.qr_image)
        mQrPromptPayImageView = mDialogView?.findViewById(R.id.qr_promptpay_logo)
        mQrProgress = mDialogView?.findViewById(R.id.qr_progress)

        mAccountNameView = mDialogView?.findViewById(R.id.bank_account_name)
        mAccountIdView = mDialogView?.findViewById(R.id.bank_account_id)
        mTotalValueView = mDialogView?.findViewById(R.id.total_value)
        mExpireView = mDialogView?.findViewById(R.id.bank_qr_expire)

        // The save layout reuses the same view ids, so these lookups must be made on mSaveView to
        // reach the copies and not the visible views.
        mSaveExpireView = mSaveView?.findViewById(R.id.bank_qr_expire)
        mSaveQrImageView = mSaveView?.findViewById(R.id.qr_image)
        mSaveAccountNameView = mSaveView?.findViewById(R.id.bank_account_name)
        mSaveAccountIdView = mSaveView?.findViewById(R.id.bank_account_id)
        mSaveTotalValueView = mSaveView?.findViewById(R.id.total_value)
        mSaveButton = mDialogView?.findViewById(R.id.save_qr)
        mSaveButton?.setOnClickListener(ManagingClickRouter(this, 2))
        mDialogView?.findViewById<Button>(R.id.later)?.setOnClickListener(ManagingClickListener(this, 1))

        // Restored values overwrite anything set before this call; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            accountName = savedInstanceState.getString(KEY_BANK_ACCOUNT_NAME, "")
            expireTime = savedInstanceState.getLong(KEY_BANK_QR_EXPIRE, 0)
            accountId = savedInstanceState.getString(KEY_BANK_ACCOUNT_ID, "")
            qr = savedInstanceState.getString(KEY_QR, "")
            totalValue = savedInstanceState.getString(KEY_TOTAL_VALUE, "")
            mIsShowing = savedInstanceState.getBoolean(KEY_IS_SHOWING, false)
            cardId  = savedInstanceState.getString(KEY_CARD_ID, "")
        }
        // An expireTime of 0 (DEFAULT_FLAG) means no expiry and hides both views. Any other value
        // is formatted into the valid_until string for both views.
        if (expireTime == DEFAULT_FLAG.toLong()) {
            mExpireView?.visibility = View.GONE
            mSaveExpireView?.visibility = View.GONE
        } else {
            mExpireView?.visibility = View.VISIBLE
            mExpireView?.text = getString(R.string.valid_until, AppUtils.formatDateTimeSeconds(expireTime, Locale.getDefault()))
            mSaveExpireView?.visibility = View.VISIBLE
            mSaveExpireView?.text =getString(R.string.valid_until, AppUtils.formatDateTimeSeconds(expireTime, Locale.getDefault()))
        }
        // An empty string is the unset state, so these views keep their layout text unless a value
        // was set or restored.
        if (accountName.isNotEmpty()) {
            mAccountNameView?.text = accountName
            mSaveAccountNameView?.text = accountName
        }
        if (accountId.isNotEmpty()) {
            mAccountIdView?.text = accountId
            mSaveAccountIdView?.text = accountId
        }
        // With a stored QR, a bitmap is generated for each of the two image views and saving is
        // enabled. Without one, the progress view shows and saving stays disabled, as in setQr
        // with blank text.
        if (qr.isNotEmpty()) {
            mQrImageView?.setImageBitmap(QrCodeGenerator.generate(qr, 800))
            mQrPromptPayImageView?.visibility = View.VISIBLE
            mQrProgress?.visibility = View.GONE
            mSaveButton?.isEnabled = true
            mSaveQrImageView?.setImageBitmap(QrCodeGenerator.generate(qr, 800))
        } else {
            mQrPromptPayImageView?.visibility = View.GONE
            mQrProgress?.visibility = View.VISIBLE
            mSaveButton?.isEnabled = false
        }
        if (totalValue.isNotEmpty()) {
            mTotalValueView?.text = totalValue
            mSaveTotalValueView?.text = totalValue
        }
        return mDialogView
    }

    override fun onDestroyView() {
        // A retained dialog must not send its dismiss message when only its view is destroyed
        val dialog = dialog
        if (dialog != null && retainInstance) {
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
        // Emptied whenever the view is destroyed, so the cache holds no views from a layout that
        // is gone.
        viewCache.clear()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Clears the flag that show() set.
        mIsShowing = false
    }

    /**
     * Only SENDQR is handled. The save runs when the first result is granted. An empty results
     * array, as when the request is interrupted, counts as denied and shows the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            SENDQR -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.captureViewToGallery(context, null, mSaveView, getString(R.string.savereceipt), cardId, getString(R.string.save_qr))
                } else {
                    AppUtils.showCustomToast("For save image please enable storage permission", context)
                }
            }
        }
    }

    /**
     * Writes every field that onCreateView restores, under the same keys, so a recreated dialog
     * shows the same account, QR, total, expiry and card id.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_BANK_ACCOUNT_NAME, accountName)
        outState.putString(KEY_CARD_ID,cardId)
        outState.putLong(KEY_BANK_QR_EXPIRE, expireTime)
        outState.putString(KEY_BANK_ACCOUNT_ID, accountId)
        outState.putString(KEY_QR, qr)
        outState.putString(KEY_TOTAL_VALUE, totalValue)
        outState.putBoolean(KEY_IS_SHOWING, mIsShowing)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        // Reapplied on every start, so the window spans the full width and wraps its content
        // height each time the dialog becomes visible.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The window background is transparent, so only the inflated layout's own background is
        // seen.
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)

        setStyle(STYLE_NO_TITLE, android.R.style.Theme)
    }

    /**
     * show() commits its fragment transaction asynchronously, so isShowing() can return true
     * before the dialog is actually on screen.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        mIsShowing = true
    }

    companion object {
        @JvmStatic
        fun handleSaveClick(dialog: QrPaymentDialog, view: View) = dialog.handleSaveClick(view)

        /**
         * Bundle keys shared by onSaveInstanceState and the restore step in onCreateView.
         */
        private const val KEY_BANK_ACCOUNT_ID = "AccountId"
        private const val KEY_BANK_ACCOUNT_NAME = "AccountName"
        private const val KEY_CARD_ID = "cardId"
        private const val KEY_BANK_QR_EXPIRE = "BankQrExpire"
        private const val KEY_QR = "QR"
        private const val KEY_TOTAL_VALUE = "TotalValue"
        private const val KEY_IS_SHOWING = "mIsShowing"
        /**
         * The expireTime value that means no expiry is shown.
         */
        const val DEFAULT_FLAG = 0
        /**
         * Request code that ties the permission request in handleSaveClick to its result in
         * onRequestPermissionsResult.
         */
        private const val SENDQR = 1247
    }
    val viewCache = mutableMapOf<Int, View>()
}
