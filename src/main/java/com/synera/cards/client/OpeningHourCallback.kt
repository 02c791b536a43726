package com.synera.cards.client

import android.util.Log
import cards.LoadingDialog
import com.synera.cards.client.models.BookingSlotResponse

class OpeningHourCallback internal constructor(private val activity: BookingAppointmentDetailActivity) :
    kb.d_2<BookingSlotResponse> {
    override fun a(
        call: kb.b_2<BookingSlotResponse>,
        response: kb.z_2<BookingSlotResponse>
    ) {
        // The body must be present, because !! throws on null before the dialog is hidden.
        val slot = response.a()!!
        // The edit screen starts with the slot data before the loading dialog is hidden.
        BookingAppointmentDetailActivity.startEditAppointment(activity, slot)
        val loading: LoadingDialog =
            BookingAppointmentDetailActivity.getLoadingDialog(activity)
        loading.hideDialog()
    }

    override fun b(call: kb.b_2<BookingSlotResponse>, t: Throwable) {
        Log.e("error", "fun_ initOpeningHour$t")
        val loading: LoadingDialog =
            BookingAppointmentDetailActivity.getLoadingDialog(activity)
        loading.hideDialog()
    }
}
