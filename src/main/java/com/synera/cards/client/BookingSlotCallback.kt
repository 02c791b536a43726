package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse

class BookingSlotCallback internal constructor(private val activity: BookingDetailActivity) :
    retrofit2.Callback<BookingSlotResponse.SlotOneResponse> {
    override fun onResponse(
        call: retrofit2.Call<BookingSlotResponse.SlotOneResponse>,
        response: retrofit2.Response<BookingSlotResponse.SlotOneResponse>
    ) {
        // The body goes to showSlot unchanged, and a null body is ignored. Failures are only logged.
        val res = response.body() ?: return
        activity.showSlot(res)
    }

    override fun onFailure(call: retrofit2.Call<BookingSlotResponse.SlotOneResponse>, t: Throwable) {
        Log.e("error", t.toString())
    }
}
