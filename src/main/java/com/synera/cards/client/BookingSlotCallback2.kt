package com.synera.cards.client

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.BookingSlotAdapter
import app.listeners.ActivityNameComparator
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.yaowarat.R

class BookingSlotCallback2(private val activity: BookingSlotActivity) : Callback<BookingSlotResponse?> {

    /**
     * Shows one row per activity_id, sorted with ActivityNameComparator. Null or empty data shows
     * tvWarnStatus instead.
     */
    override fun onResponse(call: Call<BookingSlotResponse?>, response: Response<BookingSlotResponse?>) {
        val resultResponse = response.body()
        if (resultResponse == null) {
            activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.VISIBLE
            return
        }
        val rvBooking = activity.findViewById<RecyclerView>(R.id.rv_booking_slot)
        rvBooking.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val data = resultResponse.data
        if (data != null && data.size > 0) {
            activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.GONE
            val activityId = ArrayList<Int>()
            val d2: ArrayList<BookingSlotResponse.DataModel> = ArrayList<BookingSlotResponse.DataModel>()
            // tel is rewritten only when the response has a user. commit() writes synchronously.
            if(resultResponse.user!=null) {
                val customerInformation: SharedPreferences = activity.getSharedPreferences("CustomerInformation", Context.MODE_PRIVATE)
                val editor: SharedPreferences.Editor = customerInformation.edit()
                val mobileNo = resultResponse.user!!.tel
                if (mobileNo == null || mobileNo.isEmpty()) {
                    editor.putString("tel", "")
                } else {
                    // Replace the "+66" country prefix with a leading zero, so "+66812345678" becomes
                    // "0812345678"; a local number is kept as it is.
                    val mNo = if (mobileNo.startsWith("+66")) "0" + mobileNo.substring(3) else mobileNo
                    editor.putString("tel", mNo)
                }
                editor.commit()
            }
            // activityId[i] is always the id of d2[i], which indexOf relies on. A non-numeric
            // activity_id throws in toInt.
            activityId.add(data[0].activity_id.toInt())
            d2.add(data[0])
            // Merge slots of the same activity into one entry
            for (i in 1 until data.size) {
                val id = data[i].activity_id.toInt()
                if (!activityId.contains(id)) {
                    activityId.add(id)
                    d2.add(data[i])
                } else {
                    val index = activityId.indexOf(id)
                    // Mutates the first entry of that activity in place: times are joined with ","
                    // and weekdays with "::", so slots A then B give "A,B".
                    d2[index].start_time = d2[index].start_time + "," + data[i].start_time
                    d2[index].end_time = d2[index].end_time + "," + data[i].end_time
                    d2[index].weekdays = d2[index].weekdays + "::" + data[i].weekdays
                }
            }
            val sortedData = d2.sortedWith(ActivityNameComparator())
            val adapter = BookingSlotAdapter(sortedData, activity)
            rvBooking.adapter = adapter
        } else {
            activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.VISIBLE
        }
    }

    /**
     * Failure is only logged; the list and tvWarnStatus keep their state.
     */
    override fun onFailure(call: Call<BookingSlotResponse?>, t: Throwable) {
        Log.e("error", t.toString())
    }

}
