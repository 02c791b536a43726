package com.synera.cards.client

import android.util.Log
import cards.LoadingDialog
import com.synera.cards.client.models.BookingAppointmentResponse

class AppointmentDetailCallback internal constructor(private val activity: BookingAppointmentDetailActivity) :
    kb.d_2<BookingAppointmentResponse.ResponseOne> {
    override fun a(
        call: kb.b_2<BookingAppointmentResponse.ResponseOne>,
        response: kb.z_2<BookingAppointmentResponse.ResponseOne>
    ) {
        // Both the body and its data must be non-null. Either !! throws before the loading dialog
        // is hidden.
        val res = response.a()!!
        val data = res.data!!
        BookingAppointmentDetailActivity.bindAppointment(activity, data)
        val loading: LoadingDialog =
            BookingAppointmentDetailActivity.getLoadingDialog(activity)
        loading.hideDialog()
    }

    override fun b(call: kb.b_2<BookingAppointmentResponse.ResponseOne>, t: Throwable) {
        // On failure nothing is bound. The dialog is only dismissed.
        Log.e("error", t.toString())
        val loading: LoadingDialog =
            BookingAppointmentDetailActivity.getLoadingDialog(activity)
        loading.hideDialog()
    }
}
