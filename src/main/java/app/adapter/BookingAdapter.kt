/*
 * Shows booked appointments in a RecyclerView, one card per Booking. onCreateViewHolder inflates
 * the item layout into a BookingViewHolder. onBindViewHolder fills it from the Booking at that
 * position: day number and month, activity name, a start–end time range, and a status label with
 * icon. It then attaches an AppointmentClickListener that opens the detail screen.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.cards.CalendarUtil
import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.yaowarat.R

class BookingAdapter(private val bookingList: ArrayList<Booking>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Carries the context used later to start the detail activity, along with the appointment data
     * and the filter string that the click listener forwards.
     */
    data class Booking(var context: Context, val appointment: BookingAppointmentResponse.DataModel, val cardId : String, val filter: String)

    class BookingViewHolder(view: View) : ViewHolder(view) {
        var cardView : CardView = itemView.findViewById(R.id.itemAppoint)
        val dateView: TextView =  itemView.findViewById(R.id.tv_number_date)
        val monthView: TextView = itemView.findViewById(R.id.tv_month)
        val activityNameView: TextView = itemView.findViewById(R.id.tv_activity_name)
        val managerNameView: TextView = itemView.findViewById(R.id.tv_manager_name)
        val statusView: TextView = itemView.findViewById(R.id.tv_status)
        val statusImage : ImageView = itemView.findViewById(R.id.imgv_status)

    }

    override fun getItemCount(): Int {
        return bookingList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The cast holds because onCreateViewHolder returns a BookingViewHolder for every view
        // type.
        val holder = holder as BookingAdapter.BookingViewHolder
        val booking = bookingList[position]

        // status
        val statusText: String
        val statusImage: Int

        // Maps the one-letter status code to a label and icon; any other code leaves the label
        // empty and the icon id as -1.
        when(booking.appointment.status) {
            "W" -> {
                statusText = "Wait"
                statusImage = R.drawable.ic_info_circle_orange
            }
            "A" ->{
                statusText = "Approved"
                statusImage = R.drawable.ic_correct_circle_green
            }
            "R" -> {
                statusText = "Reject"
                statusImage = R.drawable.ic_minus_circle_red
            }
            "C" -> {
                statusText = "Cancel"
                statusImage = R.drawable.ic_minus_circle_gray
            }

            else -> {
                statusText = ""
                statusImage = -1
            }
        }

        // Times are multiplied by 1000 before being given to dayInfo, so a start_time of 60 is
        // passed as 60000.
        val dayInfo = CalendarUtil().dayInfo(booking.appointment.start_time * 1000)
        // start timestamp
        val startTimestamp = booking.appointment.start_time

        // v date
        holder.dateView.text = dayInfo.dayShortNumeric.toString()
        // v month
        holder.monthView.text = dayInfo.monthShortText
        // v activity name
        holder.activityNameView.text = booking.appointment.activity_name ?: "Undefined"
        // v time
        val calendarUtil = CalendarUtil()
        val startTime = booking.appointment.start_time
        val endTime = booking.appointment.end_time
        // Each part is padded to two digits, so hour 9 and minute 5 give "09:05", and the label
        // reads like "09:05 - 10:30".
        val startHour = "%02d".format(calendarUtil.dayInfo(startTime * 1000).hour)
        val startMin = "%02d".format(calendarUtil.dayInfo(startTime * 1000).minute)
        val endHour = "%02d".format(calendarUtil.dayInfo(endTime * 1000).hour)
        val endMin = "%02d".format(calendarUtil.dayInfo(endTime * 1000).minute)
        // The time range goes into the view named for the manager name.
        holder.managerNameView.text = "$startHour:$startMin - $endHour:$endMin"
        // v status
        holder.statusView.text = statusText
        holder.statusImage.setImageResource(statusImage)



        // A new listener is set on each bind, so a recycled card always opens the booking it
        // currently shows.
        holder.cardView.setOnClickListener(AppointmentClickListener(booking))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_booking_appointments, parent, false)

        return BookingViewHolder(view)

    }

}
