package com.synera.cards.client

import android.util.Log
import kb.b_2
import kb.d_2
import kb.z_2
import com.synera.cards.client.models.BookingSlotResponse

class OpeningHoursCallback(private val activity: BookingManagingActivity) : d_2<BookingSlotResponse?> {

    override fun a(call: b_2<BookingSlotResponse?>, response: z_2<BookingSlotResponse?>) {
        // Both !! throw on a null body or null opening_hours, leaving the loading dialog shown.
        val resultResponse = response.a()!!
        activity.applyOpeningHours(resultResponse.opening_hours!!)
        activity.firstAvailableIndex()
        activity.dialogLoading.hideDialog()
    }

    /**
     * On failure only the loading dialog is closed.
     */
    override fun b(call: b_2<BookingSlotResponse?>, t: Throwable) {
        Log.e("error", "fun_ initOpeningHour$t")
        activity.dialogLoading.hideDialog()
    }
}
