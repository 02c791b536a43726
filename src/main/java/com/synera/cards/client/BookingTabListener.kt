/*
 * Turns tab selection into an appointment status code and reloads the list. Position 0 requests
 * and marks "A", and any other position uses "I", each with an empty first argument. Tapping the
 * current tab again does nothing.
 */
package com.synera.cards.client

import com.google.android.material.tabs.TabLayout

class BookingTabListener internal constructor(private val bookingActivity: BookingActivity) :
    TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        if (tab.position == 0) {
            BookingActivity.requestAppointments(bookingActivity, "", "A")
            BookingActivity.setSelectedTab(bookingActivity, "A")
        } else {
            BookingActivity.requestAppointments(bookingActivity, "", "I")
            BookingActivity.setSelectedTab(bookingActivity, "I")
        }
    }
    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}
}
