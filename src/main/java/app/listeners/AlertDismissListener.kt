/*
 * A click on any attached view dismisses the held alert dialog.
 */
package app.listeners

import android.view.View
import androidx.appcompat.app.AlertDialog

class AlertDismissListener(private val alert: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        alert.dismiss()
    }
}
