/*
 * Runs a LINE Pay checkout for one order. onCreate subscribes to lineResponse and resultAuthorize
 * on the shared OrderNGViewmodel, then asks it to place the order. startLinePay checks the
 * installed app version, then either opens the payment URL or offers the install dialog.
 * openPaymentUrl starts the payment for a result under linePayRequestCode, and onActivityResult
 * passes any returned url back to the view model. handlePaymentResult then opens order history on
 * success or shows an error dialog on failure, and resets the authorize state either way.
 */
package com.synera.cards.client

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import app.cards.AppUtils
import com.synera.cards.client.models.OrderNGViewmodel
import com.synera.cards.yaowarat.R
import app.listeners.LinePayCancelListener
import app.listeners.LinePayConfirmListener
import app.listeners.LinePayResponseObserver

class LinePayActivity : BaseAppActivity() {
    /**
     * The view model is a shared instance, so cardID and address are read from it rather than from
     * this screen's intent.
     */
    private var viewModel = OrderNGViewmodel.instance
    private var orderId: String = ""

    /**
     * startLinePay opens the URL only when the installed version code is at least this value: 229
     * shows the install dialog, and 230 proceeds.
     */
    private val minVersionCode = 230
    private val linePayRequestCode = 3123
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The progress overlay is hidden for every result, including results for other request
        // codes.
        findViewById<ConstraintLayout>(R.id.progress).visibility = View.GONE
        if (requestCode == linePayRequestCode) {
            if (resultCode == RESULT_OK) {
                // Only a non-null "url" extra is checked. RESULT_OK without one leaves the screen
                // as it is, with no dialog.
                val url = data?.getStringExtra("url")
                if (url != null) {
                    Log.d("mymy url:", url)
                    viewModel.checkLinePayResult(this, url)
                }
            } else {
                // Any result code other than RESULT_OK, including a cancel, is shown as a failure.
                AppUtils.showDialogWithListener("not success", this, LinePayCancelListener(this))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_pay)
        orderId = intent.getStringExtra("ARG_ORDERID").orEmpty()
        viewModel.lineResponse.observe(this, LinePayResponseObserver(this))
        viewModel.resultAuthorize.observe(this) {
            handlePaymentResult(this, it)
        }

        viewModel.placeOrderLine(this, viewModel.address, orderId)
    }

    fun handlePaymentResult(ctx: LinePayActivity, bundle: Bundle?) {
        if (bundle != null) {
            val url = bundle.getString("url")
            val status = bundle.getBoolean("status")
            val uri = Uri.parse(url)
            // order_id comes from the url's query string. On success a missing id skips
            // navigation, and on failure it is passed, possibly null, to the confirm listener.
            val order_id = uri.getQueryParameter("order_id")
            if (status) {

                if (order_id != null) {
                    ctx.openOrderHistory(order_id)
                }
            } else {
                AppUtils.showDialogWithListener(
                    ctx.getString(R.string.msg_payment_error),
                    ctx,
                    LinePayConfirmListener(order_id, ctx)
                )

            }
            // Runs for both outcomes, but only when a non-null bundle arrived.
            ctx.viewModel.resetAuthorize()
        }
    }

    fun showInstallDialog() {
        AlertDialog.Builder(this)
            .setTitle("LINE Pay")
            .setMessage(getString(R.string.linepay_confirm))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.linepay_install),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // A market: URL takes openPaymentUrl's ACTION_VIEW branch, so returning
                        // from the store also reaches onActivityResult under linePayRequestCode.
                        openPaymentUrl("market://details?id=jp.naver.line.android")
                    }
                })
            .setNegativeButton(getString(R.string.linepay_cancel), CancelDialogListener())
            .show()
    }

    fun openPaymentUrl(url: String) {
        // Any URL starting with "http", which includes https, opens in LineSandboxActivity under
        // "extra.url". Every other URL goes to the system through ACTION_VIEW. Both branches use
        // the same request code, so onActivityResult handles them alike.
        if (url.startsWith("http")) {
            val intent = Intent(this, LineSandboxActivity::class.java)
            intent.putExtra("extra.url", url)
            startActivityForResult(intent, linePayRequestCode)
        } else {
            val uri = Uri.parse(url)
            val intent = Intent(android.content.Intent.ACTION_VIEW, uri)
            startActivityForResult(intent, linePayRequestCode, null)
        }
    }

    fun startLinePay(url: String) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed. That
            // is caught below and handled like a version that is too old.
            val versionCode = packageManager.getPackageInfo("jp.naver.line.android", 0).versionCode
            if (minVersionCode <= versionCode) {
                openPaymentUrl(url)
            } else {
                showInstallDialog()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            showInstallDialog()
        }
    }


    fun openOrderHistory(orderid: String) {
        val historyIntent = Intent(this, OrderHistoryActivity::class.java)
        val b = Bundle()
        b.putString("arg_cardid", viewModel.cardID)
        b.putString("arg_orderid", orderid)
        b.putBoolean("arg_showdialog", true)
        viewModel.updateCart()
        historyIntent.putExtras(b)
        startActivity(historyIntent)
        // Returns RESULT_OK to whoever started this screen for a result, and closes it. Order
        // history is already opened with the order id and arg_showdialog set to true.
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val DEFAULT_CODE = 0x0
    }
}
