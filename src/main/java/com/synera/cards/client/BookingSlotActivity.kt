/*
 * Shows booking slots for one card. The card id comes from the launching intent, and the screen
 * closes at once when it is missing; otherwise it requests slots through BookingApi and
 * BookingSlotCallback2 handles the reply. On the first onResume it registers a receiver for the
 * "close_booking_before_success" broadcast, which finishes the screen. The receiver is kept in
 * closeReceiver so it is registered only once and unregistered in onDestroy. The action bar shows
 * an up arrow that also finishes the activity.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import api.BookingApi
import app.cards.AppUtils
import app.cards.CardApiClient
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.yaowarat.R

class BookingSlotActivity : ToolAppActivity() {
    private var cardId = ""
    private var closeReceiver: BroadcastReceiver? = null

    override fun onCreate(instance: Bundle?) {
        super.onCreate(instance)
        setContentView(R.layout.activity_booking_slot)
        // orEmpty turns a missing extra into "", so the one isEmpty check covers both an absent id
        // and an empty one.
        cardId = intent.getStringExtra("ARG_CARD_ID").orEmpty()
        if (cardId.isEmpty()) {
            finish()
        } else {
            val service = AppUtils.getRetrofit().create(BookingApi::class.java)
            val token = CardApiClient.getAccountToken(this)
            val uuid = CardApiClient.getDeviceUuid(this)
            // The last two arguments are fixed as "" and "0". The reply arrives asynchronously in
            // BookingSlotCallback2, which holds this activity.
            service.getSlots(token, uuid, cardId, "", "0").enqueue(BookingSlotCallback2(this))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The !! calls throw if the theme gives this activity no action bar.
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        val receiver = closeReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            closeReceiver = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // After finishing, the item still goes to super, and super's return value is used.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // onResume runs on every return to the foreground, so this guard stops a second
        // registration. The receiver stays registered until onDestroy, not onPause.
        if (closeReceiver != null) return
        val filter = IntentFilter()
        filter.addAction("close_booking_before_success")
        // A broadcast matches only if it carries this category from R.string.account_authority as
        // well as the action.
        filter.addCategory(getString(R.string.account_authority))
        closeReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                finish()
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, closeReceiver!!, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    companion object {
        const val DEFAULT_VALUE = 0x0
    }
}
