/*
 * Reports the result of removing an appointment. The removal counts as a success only when the
 * body's code is 200; then a toast is shown, the dialog is hidden and the screen is finished. Any
 * other code, or a network failure, shows a toast and hides the dialog but leaves the screen open.
 */
package com.synera.cards.client

import android.util.Log
import android.widget.Toast
import com.synera.cards.client.models.ResultResponse

class RemoveAppointmentCallback internal constructor(private val activity: BookingAppointmentDetailActivity) :
    retrofit2.Callback<ResultResponse> {
    override fun onResponse(
        call: retrofit2.Call<ResultResponse>,
        response: retrofit2.Response<ResultResponse>
    ) {
        // A missing response body is treated as a failed removal.
        val res = response.body()
        // This compares the code field in the body, not the HTTP status. An HTTP 200 whose body
        // carries code 500 takes the fail branch.
        if (res?.code == 200) {
            Toast.makeText(
                activity.context,
                "Remove appointment success",
                Toast.LENGTH_SHORT
            ).show()
            activity.loadingDialog.hideDialog()
            activity.finish()
        } else {
            Toast.makeText(
                activity.context,
                "Remove appointment fail",
                Toast.LENGTH_SHORT
            ).show()
            activity.loadingDialog.hideDialog()
        }
    }

    /**
     * Besides the toast, the throwable is logged, and the screen stays open.
     */
    override fun onFailure(call: retrofit2.Call<ResultResponse>, t: Throwable) {
        Toast.makeText(
            activity.context,
            "Error remove appointment",
            Toast.LENGTH_SHORT
        ).show()
        Log.e("error", t.toString())
        activity.loadingDialog.hideDialog()
    }
}
