/*
 * Wraps a LoadingView preset to show "Loading...", forwarding show, hide and dismiss calls to it.
 */
package app.cards

import android.content.Context
import com.synera.cards.client.view.LoadingView

class LoadingDialog(context: Context?) {
    private val dialog: LoadingView

    init {
        dialog = LoadingView(context)
        this.dialog.setMessage("Loading...")
    }



    fun hideDialog() {
        // Hides only once progressDialog exists.
        if (dialog.progressDialog != null) {
            dialog.getDialog().hide()
        }
    }

    fun show() {
        dialog.show()
    }

    fun close() {
        dialog.dismiss()
    }
}
