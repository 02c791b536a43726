package com.synera.cards.client

import android.util.Log
import app.cards.LoadingDialog
import com.synera.cards.client.models.BookingSlotResponse

class OpeningHourCallback internal constructor(private val activity: BookingAppointmentDetailActivity) :
    retrofit2.Callback<BookingSlotResponse> {
    override fun onResponse(
        call: retrofit2.Call<BookingSlotResponse>,
        response: retrofit2.Response<BookingSlotResponse>
    ) {
        // The body must be present, because !! throws on null before the dialog is hidden.
        val slot = response.body()!!
        // The edit screen starts with the slot data before the loading dialog is hidden.
        activity.startEditAppointment(slot)
        val loading: LoadingDialog =
            activity.loadingDialog
        loading.hideDialog()
    }

    override fun onFailure(call: retrofit2.Call<BookingSlotResponse>, t: Throwable) {
        Log.e("error", "fun_ initOpeningHour$t")
        val loading: LoadingDialog =
            activity.loadingDialog
        loading.hideDialog()
    }
}
