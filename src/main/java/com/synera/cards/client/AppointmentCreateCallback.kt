/*
 * Handles the Retrofit reply to an appointment create or edit request made from
 * BookingManagingActivity. A result code of 200 picks a success message by the activity's isEdit
 * flag and passes it to showResultAndFinish. Any other code shows an alert titled with the
 * create-failure string, using the server's msg as its text. Every path, including a network
 * failure, ends by hiding the loading dialog.
 */
package com.synera.cards.client

import android.util.Log
import android.widget.Button
import app.cards.AppUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.synera.cards.client.models.ResultResponse
import com.synera.cards.yaowarat.R

class AppointmentCreateCallback(private val activity: BookingManagingActivity) : Callback<ResultResponse?> {

    /**
     * A null body re-enables the button and hides the loading dialog without showing a result.
     */
    override fun onResponse(call: Call<ResultResponse?>, response: Response<ResultResponse?>) {
        val resultResponse = response.body()
        val btDetailJoin = activity.findViewById<Button>(R.id.btDetailJoin)
        btDetailJoin.isEnabled = true
        if (resultResponse == null) {
            Log.e("error", "HTTP " + response.code())
            activity.dialogLoading.hideDialog()
            return
        }

        if (resultResponse.code == 200) {
            val msg = if (activity.isEdit) R.string.booking_managing_edit_appointment_success else R.string.booking_managing_create_appointment_success
            activity.showResultAndFinish(resultResponse.code, activity.getString(msg))
        } else {
            val title = activity.getString(R.string.booking_managing_create_appointment_fail)
            AppUtils.showAlertDialog(title, resultResponse.msg, activity.mContext)
        }
        // hideDialog is called after showResultAndFinish, so the dialog is hidden on the success
        // path as well.
        activity.dialogLoading.hideDialog()
    }

    /**
     * A failure hides the dialog but leaves btDetailJoin as it is, unlike onResponse, which
     * re-enables it.
     */
    override fun onFailure(call: Call<ResultResponse?>, t: Throwable) {
        Log.e("error", t.toString())
        activity.dialogLoading.hideDialog()
    }

}
