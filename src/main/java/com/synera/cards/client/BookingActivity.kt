/*
 * Lists a card's booking appointments fetched from a remote API and refreshes them as the user
 * moves around. onCreate reads the card id from the intent, closes the screen if it is empty, and
 * otherwise wires the tab listener and add button before requesting the "A" filter.
 * fetchAppointments enqueues an asynchronous call, and a response with a body goes to
 * showAppointments, which rebuilds the list. selectedTab is stored by setSelectedTab and reused as
 * the filter on resume and back press.
 */
package com.synera.cards.client

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BookingAdapter
import util.ApiClient
import app.cards.LoadingDialog
import app.cards.CardApiClient
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import api.BookingApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.view.ToolAppActivity
import com.synera.cards.yaowarat.R

@Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
class BookingActivity : ToolAppActivity() {
    private lateinit var mContext: Context
    private lateinit var dialogLoading: LoadingDialog
    /**
     * Sent with every request, passed to each list row and to the slot screen; empty means the
     * activity finishes in onCreate.
     */
    private var cardId = ""
    private var customName = ""
    /**
     * Starts as "A", the same filter the first fetch in onCreate uses.
     */
    private var selectedTab = "A"

    companion object {
        @JvmStatic
        fun openSlotActivity(activity: BookingActivity, v: View) {
            val myIntent = Intent(activity, BookingSlotActivity::class.java)
            // The slot screen gets the card under "ARG_CARD_ID", not the "card_id" key this
            // activity reads.
            myIntent.putExtra("ARG_CARD_ID", activity.cardId)
            activity.startActivity(myIntent)
        }

        fun requestAppointments(activity: BookingActivity, date: String, filter: String) {
            activity.fetchAppointments(date, filter)
        }

        /**
         * A new adapter is set on every call, so an empty result also clears old rows while
         * tvWarnStatus becomes visible; out.data must not be null.
         */
        fun showAppointments(activity: BookingActivity, out: BookingAppointmentResponse, filter: String) {
            val rv = activity.findViewById<RecyclerView>(R.id.rv_appointment)
            rv.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

            val items: ArrayList<BookingAdapter.Booking> = arrayListOf()
            if (out.data!!.size > 0) {
                activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.GONE
                for (o in out.data!!) items.add(BookingAdapter.Booking(activity, o, activity.cardId, filter))
            } else activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.VISIBLE

            rv.adapter = BookingAdapter(items)
        }

        /**
         * Only stores the filter; the list is reloaded with it on the next onResume or back press.
         */
        fun setSelectedTab(activity: BookingActivity, value: String) {
            activity.selectedTab = value
        }
    }

    private fun fetchAppointments(date: String, filter: String) {
        // The loading dialog shows while each request runs.
        dialogLoading.show()

        // Token and device id are read fresh for each request rather than cached.
        val client = ApiClient.retrofit.create(BookingApi::class.java)
        val auth = CardApiClient.getAccountToken(this)
        val uuid = CardApiClient.getDeviceUuid(this)
        val call = client.getAppointments(auth, uuid, this.cardId, date, filter, "0")
        // Retrofit delivers these callbacks on the Android main thread, so they can touch views
        // directly.
        val callback = object: Callback<BookingAppointmentResponse?> {
            override fun onResponse(call: Call<BookingAppointmentResponse?>, response: Response<BookingAppointmentResponse?>) {
                // A missing body hides the dialog and leaves the list as it is. Otherwise the
                // dialog is hidden only after the list is rebuilt.
                val out = response.body()
                if (out == null) {
                    Log.e("error", response.code().toString())
                    dialogLoading.hideDialog()
                    return
                }
                showAppointments(this@BookingActivity, out, filter)
                dialogLoading.hideDialog()
            }

            override fun onFailure(call: Call<BookingAppointmentResponse?>, t: Throwable) {
                Log.e("error", t.toString())
                dialogLoading.hideDialog()
            }
        }
        call.enqueue(callback)
    }

    override fun onBackPressed() {
        fetchAppointments("", selectedTab)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking)

        // A missing extra becomes an empty string, which the check below treats as no card.
        cardId = intent.getStringExtra("card_id") ?: ""
        customName = intent.getStringExtra("custom_name") ?: ""

        if (customName.isEmpty()) supportActionBar!!.title = getString(R.string.tab_booking)
        else supportActionBar!!.title = customName

        @Suppress("LeakingThis")
        mContext = this
        if (cardId.isEmpty()) finish()
        else {
            // dialogLoading is created only in this branch, and fetchAppointments shows it, so no
            // fetch may run before this line.
            dialogLoading = LoadingDialog(mContext)

            findViewById<TabLayout>(R.id.bookingTab).addOnTabSelectedListener(BookingTabListener(this))
            findViewById<FloatingActionButton>(R.id.btAddActivity).setOnClickListener { openSlotActivity(this, it) }
            fetchAppointments("", "A")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Turns on the up arrow, which onOptionsItemSelected handles through android.R.id.home.
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes this screen instead of navigating to a parent.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every return, such as after the slot screen, using the last selected tab.
        fetchAppointments("", selectedTab)
    }
}
