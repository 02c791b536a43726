/*
 * Receives the opening hours for BookingManagingActivity. A non-null opening_hours value is loaded
 * into the activity, and then initDates is called. Every path, including a network failure, ends
 * by hiding the loading dialog.
 */
package com.synera.cards.client

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.synera.cards.client.models.BookingSlotResponse

class OpeningHoursCallback(private val activity: BookingManagingActivity) : Callback<BookingSlotResponse?> {

    override fun onResponse(call: Call<BookingSlotResponse?>, response: Response<BookingSlotResponse?>) {
        // A null body or null opening_hours only closes the loading dialog.
        val openingHours = response.body()?.opening_hours
        if (openingHours == null) {
            activity.dialogLoading.hideDialog()
            return
        }
        // The hours are handed to the activity before initDates is called, and the dialog is
        // hidden only after both calls.
        activity.loadOpeningHours(openingHours)
        activity.initDates()
        activity.dialogLoading.hideDialog()
    }

    override fun onFailure(call: Call<BookingSlotResponse?>, t: Throwable) {
        // Only the throwable's text is logged, after a fixed prefix.
        Log.e("error", "fun_ initOpeningHour$t")
        activity.dialogLoading.hideDialog()
    }
}
