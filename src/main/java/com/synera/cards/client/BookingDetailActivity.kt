/*
 * Shows a bookable slot's image, name and description and opens BookingManagingActivity when the
 * user presses Join. onCreate copies the launch extras into fields and requests the slot detail by
 * card and slot id. The response goes to BookingSlotCallback, and showSlot renders a slot model
 * into the views. The Join button and the static openManagingActivity both forward the stored
 * extras unchanged. A receiver registered once in onResume closes the screen on
 * "close_booking_before_success" and is unregistered in onDestroy.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.ApiService
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.yaowarat.R
import images.ImageUrlBuilder
import app.cards.AppUtils
import app.cards.CardApiClient
import app.cards.ImageLoadTask

class BookingDetailActivity : ToolAppActivity() {
    companion object {
        @JvmStatic
        fun openManagingActivity(activity: BookingDetailActivity, v: View?) {
            activity.openManagingActivity()
        }
    }

    private lateinit var context: Context
    private var receiver: BroadcastReceiver? = null

    private var activityName = ""
    private var cardId = -1
    private var slotId = -1
    /**
     * Times and weekdays are kept as strings and passed to the managing screen exactly as
     * received.
     */
    private var startTime = "-1"
    private var endTime = "-1"
    private var duration = -1
    private var weekdays = ""
    private var fullPathImage = ""


    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_detail)
        context = this

        // Without a stored account token the screen closes before any extra is read or any request
        // is sent.
        if (CardApiClient.getAccountToken(this) == null) {
            finish()
            return
        }

        activityName = intent.getStringExtra("ARG_ACTIVITY_NAME") ?: ""
        // Missing ids and duration default to 0 here, so the -1 initial values survive only if
        // onCreate returns early.
        cardId = intent.getIntExtra("ARG_CARD_ID", 0)
        slotId = intent.getIntExtra("ARG_SLOT_ID", 0)
        duration = intent.getIntExtra("ARG_DURATION", 0)
        // A missing extra leaves an empty string, replacing the "-1" initial value.
        startTime = intent.getStringExtra("ARG_START_TIME") ?: ""
        endTime = intent.getStringExtra("ARG_END_TIME") ?: ""
        fullPathImage = intent.getStringExtra("ARG_FULL_PATH_IMAGE") ?: ""
        weekdays = intent.getStringExtra("ARG_ARRAY_INT_DAY") ?: ""

        var service: ApiService
        run {
            val retrofit = AppUtils.getRetrofit()
            service = retrofit.create(ApiService::class.java)
        }

        //Get account token
        val token = CardApiClient.getAccountToken(this)
        val uuid = CardApiClient.getDeviceUuid(this)
        // These locals shadow the Int fields because the service takes the ids as strings.
        val cardId = cardId.toString()
        val slotId = slotId.toString()

        val call = service.getSlotDetail(
            token, uuid, cardId, slotId
        )
        call.enqueue(BookingSlotCallback(this))

        //Press Join button
        val joinButton: Button =
            findViewById(R.id.btDetailJoin)
        // Join forwards the intent's values, not the server response, so it works even before the
        // slot detail has arrived.
        joinButton.setOnClickListener { openManagingActivity() }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val actionBar = supportActionBar
        actionBar!!.setHomeButtonEnabled(true)
        actionBar!!.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    public override fun onDestroy() {
        val receiver = this.receiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            this.receiver = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onResume() {
        super.onResume()
        // Registering only while the field is null keeps repeated resumes from adding duplicate
        // receivers.
        if (this.receiver != null) return

        /*
          Register receiver
         */
        val intentFilter = IntentFilter()
        intentFilter.addAction("close_booking_before_success")
        intentFilter.addCategory(this.getString(R.string.account_authority))
        val receiver = object : BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                finish() // Close this activity
            }
        }
        this.receiver = receiver
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }


    /*
    Opens the booking managing screen for this slot
     */
    fun openManagingActivity() {
        val i = Intent(this, BookingManagingActivity::class.java)
        i.putExtra("ARG_ACTIVITY_NAME", activityName)
        i.putExtra("ARG_CARD_ID", cardId)
        i.putExtra("ARG_SLOT_ID", slotId)
        i.putExtra("ARG_START_TIME", startTime)
        i.putExtra("ARG_END_TIME", endTime)
        i.putExtra("ARG_DURATION", duration)
        i.putExtra("ARG_FULL_PATH_IMAGE", fullPathImage)
        i.putExtra("ARG_ARRAY_INT_DAY", weekdays)
        startActivity(i)
    }

    /**
     * Every read of model.data uses !!, so a response without data throws instead of leaving the
     * views blank.
     */
    fun showSlot(model: BookingSlotResponse.SlotOneResponse){
        //Image
        val activityImage = findViewById<ImageView>(R.id.imgActivity)
        val task: ImageLoadTask =
            ImageLoadTask(
                activityImage
            )
        val url: String = ImageUrlBuilder().buildUrl(context, model.data!!.image)
        // The image loads asynchronously, so the name and description appear before it does.
        task.execute(url)

      //Activity name
        val activityNameText = findViewById<TextView>(R.id.tvSlotActivityName)
        activityNameText.text = model.data!!.activity_name

        //Detail
        val slotDetail = findViewById<TextView>(R.id.tvSlotDetail)
        slotDetail.text = model.data!!.description

    }
}
