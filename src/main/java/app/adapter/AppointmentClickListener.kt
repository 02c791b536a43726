/*
 * Opens the appointment detail screen when a booking row is tapped. onClick copies the fields of
 * the bound Booking's appointment into Intent extras under ARG_ keys. It turns the id, card, slot
 * and duration values into Int, adds an image URL built by ImageUrlBuilder and weekday values
 * parsed by CalendarUtil, then starts BookingAppointmentDetailActivity using the Booking's own
 * context.
 */
package app.adapter

import android.content.Intent
import android.view.View
import app.cards.CalendarUtil
import images.ImageUrlBuilder
import com.synera.cards.client.BookingAppointmentDetailActivity

class AppointmentClickListener(val booking: BookingAdapter.Booking) : View.OnClickListener {

    override fun onClick(v: View) {
        val intent = Intent(
            booking.context,
            BookingAppointmentDetailActivity::class.java
        )
        intent.putExtra("ARG_APPOINTMENT_ID", booking.appointment.appointment_id.toInt())
        intent.putExtra("ARG_ACTIVITY_NAME", booking.appointment.activity_name)
        intent.putExtra("ARG_CARD_ID", booking.appointment.card_id.toInt())
        intent.putExtra("ARG_SLOT_ID", booking.appointment.slot_id.toInt())
        intent.putExtra("ARG_START_TIME", booking.appointment.start_time)
        intent.putExtra("ARG_END_TIME", booking.appointment.end_time)
        intent.putExtra("ARG_DURATION", booking.appointment.duration.toInt())
        intent.putExtra("ARG_PHONE", booking.appointment.contact)
        intent.putExtra("ARG_REMARK", booking.appointment.remark)
        intent.putExtra("ARG_FULL_PATH_IMAGE",ImageUrlBuilder().buildUrl(booking.context,booking.appointment.image))
        intent.putExtra("ARG_ARRAY_INT_DAY", CalendarUtil().parseWeekdays(booking.appointment.weekdays))
        // The adapter's filter string is sent as ARG_STATUS_ACTIVE, apart from the appointment's
        // own status code under ARG_APPOINTMENT_STATUS.
        intent.putExtra("ARG_STATUS_ACTIVE", booking.filter)
        intent.putExtra("ARG_APPOINTMENT_STATUS", booking.appointment.status)
        booking.context.startActivity(intent)
    }
}
