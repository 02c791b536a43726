package com.synera.cards.client

import android.util.Log
import com.synera.cards.client.models.BookingSlotResponse

class BookingSlotCallback internal constructor(private val activity: BookingDetailActivity) :
    kb.d_2<BookingSlotResponse.SlotOneResponse> {
    override fun a(
        call: kb.b_2<BookingSlotResponse.SlotOneResponse>,
        response: kb.z_2<BookingSlotResponse.SlotOneResponse>
    ) {
        // The body goes to showSlot unchanged, and a null body throws. Failures are only logged.
        val res = response.a()!!
        activity.showSlot(res)
    }

    override fun b(call: kb.b_2<BookingSlotResponse.SlotOneResponse>, t: Throwable) {
        Log.e("error", t.toString())
    }
}
