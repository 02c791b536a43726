package app.listeners

import android.view.View
import android.widget.CompoundButton
import com.synera.cards.client.DebugActivity

class DebugViewToggleListener(private val activity: DebugActivity?) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
        // Checking shows the uid, uuid, token and username fields. Unchecking hides them and frees
        // their layout space.
        val visibility = if (isChecked) View.VISIBLE else View.GONE
        activity!!.uid_view.visibility = visibility
        activity.uuid_view.visibility = visibility
        activity.token_view.visibility = visibility
        activity.username_view.visibility = visibility
    }
}
