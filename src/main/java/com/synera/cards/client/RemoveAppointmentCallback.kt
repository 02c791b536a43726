package com.synera.cards.client

import android.util.Log
import android.widget.Toast
import cards.LoadingDialog
import com.synera.cards.client.models.ResultResponse

class RemoveAppointmentCallback internal constructor(private val activity: BookingAppointmentDetailActivity) :
    kb.d_2<ResultResponse> {
    override fun a(
        call: kb.b_2<ResultResponse>,
        response: kb.z_2<ResultResponse>
    ) {
        // The response body must be present, because !! throws on null.
        val res = response.a()!!
        // Only code 200 counts as removed and closes the screen. Any other code hides the loading
        // dialog but keeps the screen open.
        if (res.code == 200) {
            Toast.makeText(
                BookingAppointmentDetailActivity.getContext(activity),
                "Remove appointment success",
                Toast.LENGTH_SHORT
            ).show()
            val loading: LoadingDialog =
                BookingAppointmentDetailActivity.getLoadingDialog(activity)
            loading.hideDialog()
            activity.finish()
        } else {
            Toast.makeText(
                BookingAppointmentDetailActivity.getContext(activity),
                "Remove appointment fail",
                Toast.LENGTH_SHORT
            ).show()
            val loading: LoadingDialog =
                BookingAppointmentDetailActivity.getLoadingDialog(activity)
            loading.hideDialog()
        }
    }

    /**
     * Called on network or conversion failure. It shows a toast and logs the throwable.
     */
    override fun b(call: kb.b_2<ResultResponse>, t: Throwable) {
        Toast.makeText(
            BookingAppointmentDetailActivity.getContext(activity),
            "Error remove appointment",
            Toast.LENGTH_SHORT
        ).show()
        Log.e("error", t.toString())
    }
}
