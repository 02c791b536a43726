/*
 * Any click dismisses the alert dialog given at construction, whichever view was clicked.
 */
package app.listeners

import android.view.View
import androidx.appcompat.app.AlertDialog

class AlertDialogDismissListener(private val alert: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        alert.dismiss()
    }
}
