/*
 * Handles the opening-hour reply for an appointment detail screen. A non-null body opens the edit
 * screen through startEditAppointment, and every outcome hides the activity's loading dialog.
 */
package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse

class OpeningHourCallback internal constructor(private val activity: BookingAppointmentDetailActivity) :
    retrofit2.Callback<BookingSlotResponse> {
    override fun onResponse(
        call: retrofit2.Call<BookingSlotResponse>,
        response: retrofit2.Response<BookingSlotResponse>
    ) {
        // A missing body only hides the dialog, and the edit screen is not started.
        val slot = response.body()
        if (slot == null) {
            activity.loadingDialog.hideDialog()
            return
        }
        activity.startEditAppointment(slot)
        activity.loadingDialog.hideDialog()
    }

    override fun onFailure(call: retrofit2.Call<BookingSlotResponse>, t: Throwable) {
        // The throwable is appended to a fixed prefix in the log, and the screen stays as it was.
        Log.e("error", "fun_ initOpeningHour$t")
        activity.loadingDialog.hideDialog()
    }
}
