package com.synera.cards.client

import android.util.Log
import android.widget.Button
import app.cards.AppUtils
import kb.b_2
import kb.d_2
import kb.z_2
import com.synera.cards.client.models.ResultResponse
import com.synera.cards.yaowarat.R

class AppointmentCreateCallback(private val activity: BookingManagingActivity) : d_2<ResultResponse?> {

    /**
     * A null body throws at the !! before the button is re-enabled or the loading dialog hidden.
     */
    override fun a(call: b_2<ResultResponse?>, response: z_2<ResultResponse?>) {
        val resultResponse = response.a()!!
        val btDetailJoin = activity.findViewById<Button>(R.id.btDetailJoin)
        btDetailJoin.isEnabled = true

        // Only code 200 is success. A failure always uses the create-failure title, even while
        // editing.
        if (resultResponse.code == 200) {
            val msg = if (activity.editStatusAppoint) R.string.booking_managing_edit_appointment_success else R.string.booking_managing_create_appointment_success
            val text = activity.getString(msg)
            activity.showMessage(resultResponse.code, text)
        } else {
            val title = activity.getString(R.string.booking_managing_create_appointment_fail)
            val message = resultResponse.msg
            AppUtils.showAlertDialog(title, message, activity.mContext)
        }
        activity.dialogLoading.hideDialog()
    }

    override fun b(call: b_2<ResultResponse?>, t: Throwable) {
        Log.e("error", t.toString())
        activity.dialogLoading.hideDialog()
    }

}
