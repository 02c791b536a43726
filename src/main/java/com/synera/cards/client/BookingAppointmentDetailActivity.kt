/*
 * Shows one booked appointment and lets the user edit or remove it while it is still waiting.
 * onCreate copies the launching intent's extras into fields, shows the loading dialog and requests
 * the appointment detail by card and appointment id. onDataReceived fills the views from a detail
 * model, and startEditAppointment merges a slot response with the saved fields to launch
 * BookingManagingActivity. Which menu actions appear depends on appointmentStatus and
 * activeStatus. A receiver registered in onResume and released in onDestroy closes the screen when
 * the "close_booking_before_success" action arrives, the action string BookingJoinStatusActivity
 * broadcasts on a successful join.
 */
package com.synera.cards.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.ApiService
import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.yaowarat.R
import app.config.ApiConfig
import images.ImageUrlBuilder
import app.cards.AppUtils
import app.cards.CalendarUtil
import app.cards.CardApiClient
import app.cards.ImageLoadTask
import app.cards.LoadingDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class BookingAppointmentDetailActivity : ToolAppActivity() {
    private var activityName = ""
    private var cardId = -1
    private var slotId = -1
    /**
     * Start and end stay -1 when the intent carries no value, and are forwarded unchanged as the
     * edit screen's appointment start and end times.
     */
    private var startTime = -1L
    private var endTime = -1L
    private var duration = -1
    private var phone = ""
    private var remark = ""
    private var fullPathImage = ""

    /**
     * Holds the one-letter codes matched in onDataReceived ("A", "W", "R", "C"); only "W" enables
     * the edit and remove actions.
     */
    private var appointmentStatus = ""
    private var appointmentId = -1

    /**
     * The options menu is inflated only when this is "A" and appointmentStatus is "W".
     */
    private var activeStatus = ""

    lateinit var context: Context
    lateinit var loadingDialog: LoadingDialog
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_appointment_detail)
        context = this

        // Without a stored account token the screen closes before any field, the loading dialog or
        // the request is set up.
        if (CardApiClient.getAccountToken(this) == null) {
            finish()
            return
        }

        loadingDialog = LoadingDialog(context)
        appointmentId = intent.getIntExtra("ARG_APPOINTMENT_ID", -1)
        activityName = intent.getStringExtra("ARG_ACTIVITY_NAME") ?: ""
        cardId = intent.getIntExtra("ARG_CARD_ID", -1)
        slotId = intent.getIntExtra("ARG_SLOT_ID", -1)
        duration = intent.getIntExtra("ARG_DURATION", -1)
        startTime = intent.getLongExtra("ARG_START_TIME", -1L)
        endTime = intent.getLongExtra("ARG_END_TIME", -1L)
        fullPathImage = intent.getStringExtra("ARG_FULL_PATH_IMAGE") ?: ""
        intent.getIntArrayExtra("ARG_ARRAY_INT_DAY")
        phone = intent.getStringExtra("ARG_PHONE") ?: ""
        remark = intent.getStringExtra("ARG_REMARK") ?: ""
        activeStatus = intent.getStringExtra("ARG_STATUS_ACTIVE") ?: ""

        appointmentStatus = intent.getStringExtra("ARG_APPOINTMENT_STATUS") ?: ""

        loadingDialog.show()
        // Build the API service
        val loggingInterceptor = okhttp3.logging.HttpLoggingInterceptor()
        // Full request and response bodies are logged only in debuggable builds; otherwise the
        // interceptor logs nothing.
        loggingInterceptor.setLevel(
            if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                okhttp3.logging.HttpLoggingInterceptor.Level.BODY
            else
                okhttp3.logging.HttpLoggingInterceptor.Level.NONE
        )
        // This request gets its own client built on ApiConfig.baseUrl, while the menu actions use
        // AppUtils.getRetrofit.
        val clientBuilder = okhttp3.OkHttpClient.Builder()
        clientBuilder.addInterceptor(loggingInterceptor)
        val retrofitBuilder = retrofit2.Retrofit.Builder()
        retrofitBuilder.baseUrl(ApiConfig.baseUrl)
        retrofitBuilder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
        retrofitBuilder.client(clientBuilder.build())
        val retrofit = retrofitBuilder.build()
        val service = retrofit.create(ApiService::class.java)

        val token = CardApiClient.getAccountToken(this)
        val uuid = CardApiClient.getDeviceUuid(this)
        // These locals shadow the Int fields because the service methods take the ids as strings,
        // so -1 is sent as "-1".
        val cardId = cardId.toString()
        val appointmentId = appointmentId.toString()
        // A missing token here clears the session and broadcasts the logout action string before
        // finishing.
        if (token == null) {
            AppUtils.logout()
            AppUtils.broadcastAction(
                this,
                getString(R.string.action_logout)
            )
            finish()
        }
        val call =
            service.getAppointmentDetail(token, uuid, cardId, appointmentId)
        // The response goes to AppointmentDetailCallback, which is handed this activity.
        call.enqueue(AppointmentDetailCallback(this))

    }

    public override fun onResume() {
        super.onResume()

        /*
          Register receiver
         */
        if (this.receiver != null) return
        // The field check above keeps onResume from registering a second receiver each time the
        // screen returns to the foreground. A broadcast must carry both this action and the
        // account_authority category to match.
        val intentFilter = IntentFilter()
        intentFilter.addAction("close_booking_before_success")
        intentFilter.addCategory(getString(R.string.account_authority))
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent
            ) {
                finish() // Close this activity
            }
        }
        this.receiver = receiver
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Launches the managing screen in edit mode, taking the fields saved in onCreate and the
     * opening times of this activity from the slot response.
     */
    fun startEditAppointment(response: BookingSlotResponse) {
        val intent = Intent(this@BookingAppointmentDetailActivity, BookingManagingActivity::class.java)
        intent.putExtra("ARG_APPOINTMENT_ID", appointmentId)
        intent.putExtra("ARG_ACTIVITY_NAME", activityName)
        intent.putExtra("ARG_CARD_ID", cardId)
        intent.putExtra("ARG_SLOT_ID", slotId)
        intent.putExtra("ARG_APPOINTMENT_START_TIME", startTime)
        intent.putExtra("ARG_APPOINTMENT_END_TIME", endTime)
        intent.putExtra("ARG_DURATION", duration)
        intent.putExtra("ARG_FULL_PATH_IMAGE", fullPathImage)
        // This flag is the only extra set here that tells the managing screen it is editing an
        // existing appointment, not booking a new one.
        intent.putExtra("ARG_STATUS_EDIT_APPOINTMENT", true)
        intent.putExtra("ARG_PHONE", phone)
        intent.putExtra("ARG_REMARK", remark)

        // response.data must hold at least one entry, or this index throws. The entries of this
        // activity are moved to the front, so the first entry taken is one of them.
        response.data!!.sortBy { it.activity_name != activityName }
        var start_time = response.data!![0].start_time
        var end_time = response.data!![0].end_time
        var weekdays = response.data!![0].weekdays
        // Index 0 already seeded the values, so the loop starts at 1 and appends only entries with
        // the same activity name. sortBy is stable, so they keep the server's order. For example,
        // start times "a" and "b" with weekdays "1,2" and "3" become "a,b" and "1,2::3".
        for (i in 1 until response.data!!.size) {
            if (activityName == response.data!![i].activity_name) {
                start_time += ","+response.data!![i].start_time
                end_time += ","+response.data!![i].end_time
                weekdays += "::" + response.data!![i].weekdays
            }
        }
        // Unlike the Long appointment start and end times above, these extras are the joined
        // strings, so the receiver must read them with getStringExtra.
        intent.putExtra("ARG_START_TIME", start_time)
        intent.putExtra("ARG_END_TIME", end_time)
        intent.putExtra("ARG_ARRAY_INT_DAY", weekdays)

        startActivity(intent)
    }

    fun onDataReceived(model: BookingAppointmentResponse.DataModel) {
        val status = model.status
        // Any status other than the four codes yields an empty label and -1 as the image resource
        // id.
        val (statusLabel, appointmentImage) = when (status) {
            "A" -> Pair("Approved", R.drawable.ic_correct_circle_green)
            "W" -> Pair("Wait", R.drawable.ic_info_circle_orange)
            "R" -> Pair("Reject", R.drawable.ic_minus_circle_red)
            "C" -> Pair("Cancel", R.drawable.ic_minus_circle_gray)
            else -> Pair("", -1)
        }


        val activityImage = findViewById<ImageView>(R.id.imgActivity)
        ImageLoadTask(activityImage).execute(
            ImageUrlBuilder().buildUrl(
                context,
                model.image
            )
        )


        findViewById<TextView>(R.id.tvActivityName).text = model.activity_name
        findViewById<TextView>(R.id.tvStatus).text = statusLabel
        findViewById<ImageView>(R.id.imgvStatus).setImageResource(appointmentImage)

        val startTime = model.start_time
        // With no Locale argument, weekday and month names follow the device's default locale.
        val dateFormat =
            SimpleDateFormat("EEE d MMM yyyy")

        // The date is formatted in the device's zone.
        dateFormat.timeZone = TimeZone.getDefault()
        // start_time is in seconds, so it is multiplied by 1000 to give the milliseconds Date
        // expects; for example, 1_700_000_000 becomes 1_700_000_000_000.
        val appointmentDate = dateFormat.format(Date(startTime * 1000))

        findViewById<TextView>(R.id.tvDate).text = appointmentDate
        // The length of the range comes from the duration intent extra, not from the model, and is
        // -1 when the launcher passed none.
        findViewById<TextView>(R.id.tvTime).text =
            CalendarUtil().formatTimeRange(
                model.start_time * 1000,
                duration
            )
        findViewById<TextView>(R.id.tvPhone).text =
            model.contact
        findViewById<EditText>(R.id.etRemark).setText(model.remark)

        // The remark is shown read-only.
        findViewById<EditText>(R.id.etRemark).isEnabled = false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val actionBar = supportActionBar
        actionBar!!.setHomeButtonEnabled(true)
        actionBar!!.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Edit and remove are offered only for a waiting appointment of an active booking;
        // otherwise just the up arrow shows.
        if(appointmentStatus == "W" && activeStatus == "A") {
            menuInflater.inflate(R.menu.booking_appointment_detail_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The status is checked again here, so the edit and remove items act only on a waiting
        // appointment.
        if(appointmentStatus == "W") {
            when (item.itemId) {
                R.id.bookingTab_bt_edit -> {
                    loadingDialog.show()

                    // Create the API service
                    var service: ApiService
                    run {
                        val retrofit = AppUtils.getRetrofit()
                        service = retrofit.create(ApiService::class.java)
                    }
                    val token = CardApiClient.getAccountToken(this)
                    val uuid = CardApiClient.getDeviceUuid(this)
                    val cardId = cardId.toString()
                    val date = ""
                    //Send request
                    val call = service.editAppointment(
                        token, uuid, cardId, date, "0"
                    )
                    // The reply goes to OpeningHourCallback, which is handed this activity.
                    call.enqueue(OpeningHourCallback(this))
                }
                R.id.bookingTab_bt_remove -> {
                    loadingDialog.show()

                    // Create the API service
                    var service: ApiService
                    run {
                        val retrofit = AppUtils.getRetrofit()
                        service = retrofit.create(ApiService::class.java)
                    }
                    val token = CardApiClient.getAccountToken(this)
                    val uuid = CardApiClient.getDeviceUuid(this)
                    val cardId = cardId.toString()
                    val appointmentId = appointmentId.toString()

                    //Send request
                    val call = service.removeAppointment(
                        token, uuid, cardId, appointmentId
                    )
                    // The removal reply goes to RemoveAppointmentCallback, which is handed this
                    // activity.
                    call.enqueue(RemoveAppointmentCallback(this))
                }
            }
        }
        // The up arrow closes the screen whatever the status, and the item is still passed to the
        // superclass.
        if(item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    public override fun onDestroy() {
        val receiver = this.receiver
        if (receiver != null) {
            // The receiver is released together with its field, so the pair of onResume and
            // onDestroy never unregisters twice.
            unregisterReceiver(receiver)
            this.receiver = null
        }
        super.onDestroy()
    }
}
