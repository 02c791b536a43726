/*
 * Routes a click by routingKey. Key 0 calls BookingManagingActivity.clickJoinButton on the target,
 * and any other key dismisses it as a QrPaymentDialog. Mismatched targets fail the cast.
 */
package app.listeners

import android.view.View
import com.synera.cards.client.BookingManagingActivity
import app.feed.QrPaymentDialog

class ManagingDialogClickListener(private val target: Any, private val routingKey: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (routingKey) {
            0 -> BookingManagingActivity.clickJoinButton(target as BookingManagingActivity, v)
            else -> (target as QrPaymentDialog).dismiss()
        }
    }
}
