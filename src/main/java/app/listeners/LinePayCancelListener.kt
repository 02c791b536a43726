/*
 * On cancel, opens order history with an empty id and dismisses the dialog. It then sets
 * RESULT_CANCELED and finishes the activity.
 */
package app.listeners

import android.app.Activity
import android.content.DialogInterface
import com.synera.cards.client.LinePayActivity

class LinePayCancelListener(private val activity: LinePayActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.openOrderHistory("")
        dialog!!.dismiss()
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
