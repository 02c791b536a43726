package app.listeners

import android.content.DialogInterface
import com.synera.cards.client.LinePayActivity
import kotlin.jvm.internal.Ref

class LinePayConfirmListener(private val id: Ref.ObjectRef<String>, private val activity: LinePayActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The id is read at click time. A null id opens nothing.
        id.element?.let { activity.openOrderHistory(it) }
    }
}
