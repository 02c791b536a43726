/*
 * Fills BookingSlotActivity's slot list from a Retrofit response. When the body carries a user,
 * that user's phone number is normalised and saved under "tel" in the CustomerInformation
 * preferences. Slots are then grouped by activity id: the first slot of each id is kept, and later
 * slots append their times and weekdays to it. The groups are then sorted with
 * ActivityNameComparator and bound to a BookingSlotAdapter. A null body or an empty data list
 * shows tvWarnStatus instead of a list.
 */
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

    override fun onResponse(call: Call<BookingSlotResponse?>, response: Response<BookingSlotResponse?>) {
        val resultResponse = response.body()
        if (resultResponse == null) {
            activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.VISIBLE
            return
        }
        val rvBooking = activity.findViewById<RecyclerView>(R.id.rv_booking_slot)
        // The layout manager is set before data is checked, so the RecyclerView gets one even when
        // the warning is shown.
        rvBooking.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val data = resultResponse.data
        if (data != null && data.size > 0) {
            activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.GONE
            val activityIds = ArrayList<Int>()
            val mergedSlots: ArrayList<BookingSlotResponse.DataModel> = ArrayList<BookingSlotResponse.DataModel>()
            if(resultResponse.user!=null) {
                val customerInformation: SharedPreferences = activity.getSharedPreferences("CustomerInformation", Context.MODE_PRIVATE)
                val editor: SharedPreferences.Editor = customerInformation.edit()
                val mobileNo = resultResponse.user!!.tel
                if (mobileNo == null || mobileNo.isEmpty()) {
                    // A missing or empty tel is stored as an empty string, which replaces any
                    // number saved earlier.
                    editor.putString("tel", "")
                } else {
                    // Replace the "+66" country prefix with a leading zero, so "+66812345678" becomes
                    // "0812345678"; a local number is kept as it is.
                    val mNo = if (mobileNo.startsWith("+66")) "0" + mobileNo.substring(3) else mobileNo
                    editor.putString("tel", mNo)
                }
                // commit writes synchronously, so "tel" is saved before the list is built.
                editor.commit()
            }
            // activityIds[i] is always the id of mergedSlots[i], which indexOf relies on. A non-numeric
            // activity_id throws in toInt.
            activityIds.add(data[0].activity_id.toInt())
            mergedSlots.add(data[0])
            // Merge slots of the same activity into one entry
            for (i in 1 until data.size) {
                val id = data[i].activity_id.toInt()
                if (!activityIds.contains(id)) {
                    activityIds.add(id)
                    mergedSlots.add(data[i])
                } else {
                    val index = activityIds.indexOf(id)
                    // Merging changes the DataModel taken from the response. For the same id,
                    // start times "A" then "B" become "A,B", and weekdays "X" then "Y" become
                    // "X::Y". The n-th part of each joined field therefore comes from the same
                    // source slot.
                    mergedSlots[index].start_time = mergedSlots[index].start_time + "," + data[i].start_time
                    mergedSlots[index].end_time = mergedSlots[index].end_time + "," + data[i].end_time
                    mergedSlots[index].weekdays = mergedSlots[index].weekdays + "::" + data[i].weekdays
                }
            }
            // Sorting runs after merging, so the parts inside each merged string keep the server's
            // order.
            val sortedData = mergedSlots.sortedWith(ActivityNameComparator())
            rvBooking.adapter = BookingSlotAdapter(sortedData, activity)
        } else {
            activity.findViewById<TextView>(R.id.tvWarnStatus).visibility = View.VISIBLE
        }
    }

    /**
     * A network failure is only logged, and tvWarnStatus is left unchanged.
     */
    override fun onFailure(call: Call<BookingSlotResponse?>, t: Throwable) {
        Log.e("error", t.toString())
    }

}
