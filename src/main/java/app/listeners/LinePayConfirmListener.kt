/*
 * The dialog button opens the payment activity's order history for the stored id. This handler
 * does not dismiss the dialog itself.
 */
package app.listeners

import android.content.DialogInterface
import com.synera.cards.client.LinePayActivity

class LinePayConfirmListener(private val id: String?, private val activity: LinePayActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A null id opens nothing.
        id?.let { activity.openOrderHistory(it) }
    }
}
