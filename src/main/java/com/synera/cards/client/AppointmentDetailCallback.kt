package com.synera.cards.client

import android.util.Log
import app.cards.LoadingDialog
import com.synera.cards.client.models.BookingAppointmentResponse

class AppointmentDetailCallback internal constructor(private val activity: BookingAppointmentDetailActivity) :
    retrofit2.Callback<BookingAppointmentResponse.ResponseOne> {
    override fun onResponse(
        call: retrofit2.Call<BookingAppointmentResponse.ResponseOne>,
        response: retrofit2.Response<BookingAppointmentResponse.ResponseOne>
    ) {
        // Both the body and its data must be non-null. Either !! throws before the loading dialog
        // is hidden.
        val res = response.body()!!
        val data = res.data!!
        activity.onDataReceived(data)
        val loading: LoadingDialog =
            activity.loadingDialog
        loading.hideDialog()
    }

    override fun onFailure(call: retrofit2.Call<BookingAppointmentResponse.ResponseOne>, t: Throwable) {
        // On failure nothing is bound. The dialog is only dismissed.
        Log.e("error", t.toString())
        val loading: LoadingDialog =
            activity.loadingDialog
        loading.hideDialog()
    }
}
