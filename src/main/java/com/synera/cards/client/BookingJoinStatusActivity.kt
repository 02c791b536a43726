/*
 * Shows the outcome of a join attempt, taken from the "status" extra. Only 200 counts as success:
 * it shows the requested image and broadcasts "close_booking_before_success", the action the
 * booking detail screens listen for to close themselves. Any other value shows the failure image,
 * including the -1 used when the extra is missing. The Got It button's behavior is left to
 * ExitOrDelegateClickListener.
 */
package com.synera.cards.client

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.yaowarat.R
import app.listeners.ExitOrDelegateClickListener
import app.cards.AppUtils

class BookingJoinStatusActivity : ToolAppActivity() {

    companion object{
        const val STATUS_NONE = 0
    }
    private var joinStatus = -1
    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_join_status)
        // A missing extra gives -1, which falls into the failure branch.
        joinStatus = intent.getIntExtra("status", -1)
        // select image based on joining status
        if (joinStatus == 200) { // joining success
            val imgJoin = findViewById<ImageView>(R.id.imgJoinStatus)
            imgJoin.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_calendar_status_requested,
                    null
                )
            )

            // On success, the earlier booking screens registered for this action finish, so going
            // back does not return to them.
            AppUtils.broadcastAction(this, "close_booking_before_success")
        } else {
            val imgJoin = findViewById<ImageView>(R.id.imgJoinStatus)
            imgJoin.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_calendar_status_fail,
                    null
                )
            )
        }

        val btGotIt = findViewById<Button>(R.id.btGotIt)
        // The button gets an ExitOrDelegateClickListener built with this activity and 0.
        btGotIt.setOnClickListener(ExitOrDelegateClickListener(this, 0))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
