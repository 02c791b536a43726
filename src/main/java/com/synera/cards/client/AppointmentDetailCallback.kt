package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingAppointmentResponse

class AppointmentDetailCallback internal constructor(private val activity: BookingAppointmentDetailActivity) :
    retrofit2.Callback<BookingAppointmentResponse.ResponseOne> {
    override fun onResponse(
        call: retrofit2.Call<BookingAppointmentResponse.ResponseOne>,
        response: retrofit2.Response<BookingAppointmentResponse.ResponseOne>
    ) {
        // The data is bound only when both the body and its data are non-null. The loading dialog
        // is hidden either way.
        val res = response.body()
        val data = res?.data
        if (data != null) activity.onDataReceived(data)
        activity.loadingDialog.hideDialog()
    }

    override fun onFailure(call: retrofit2.Call<BookingAppointmentResponse.ResponseOne>, t: Throwable) {
        // On failure nothing is bound. The dialog is only dismissed.
        Log.e("error", t.toString())
        activity.loadingDialog.hideDialog()
    }
}
