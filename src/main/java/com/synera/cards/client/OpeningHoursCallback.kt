package com.synera.cards.client

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.synera.cards.client.models.BookingSlotResponse

class OpeningHoursCallback(private val activity: BookingManagingActivity) : Callback<BookingSlotResponse?> {

    override fun onResponse(call: Call<BookingSlotResponse?>, response: Response<BookingSlotResponse?>) {
        // Both !! throw on a null body or null opening_hours, leaving the loading dialog shown.
        val resultResponse = response.body()!!
        activity.loadOpeningHours(resultResponse.opening_hours!!)
        activity.initDates()
        activity.dialogLoading.hideDialog()
    }

    /**
     * On failure only the loading dialog is closed.
     */
    override fun onFailure(call: Call<BookingSlotResponse?>, t: Throwable) {
        Log.e("error", "fun_ initOpeningHour$t")
        activity.dialogLoading.hideDialog()
    }
}
