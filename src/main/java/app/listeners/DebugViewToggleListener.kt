/*
 * Shows the uid, uuid, token and username rows while the switch is checked and hides them
 * otherwise. GONE also frees the space they take in the layout.
 */
package app.listeners

import android.view.View
import android.widget.CompoundButton
import com.synera.cards.client.DebugActivity

class DebugViewToggleListener(private val activity: DebugActivity?) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
        val visibility = if (isChecked) View.VISIBLE else View.GONE
        activity!!.uidLayout.visibility = visibility
        activity.uuidLayout.visibility = visibility
        activity.tokenLayout.visibility = visibility
        activity.usernameLayout.visibility = visibility
    }
}
