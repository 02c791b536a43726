/*
 * On any dialog button click, passes the string currently held in valueRef to onCardSelected, and
 * does nothing while it is null.
 */
package com.synera.cards.client

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class CreditCardDialogListener(
    private val valueRef: Ref.ObjectRef<String>,
    private val activity: CreditCardActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        valueRef.element?.let {
            activity.onCardSelected(it)
        }
    }
}
