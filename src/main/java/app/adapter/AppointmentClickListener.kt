package app.adapter

import android.content.Intent
import android.view.View
import app.cards.CalendarUtil
import images.ImageUrlBuilder
import com.synera.cards.client.BookingAppointmentDetailActivity

/**
 * Opens BookingAppointmentDetailActivity for one booking, passing its fields as intent extras
 * under ARG_ keys.
 */
class AppointmentClickListener(val appointment: BookingAdapter.Booking) : View.OnClickListener {

    override fun onClick(v: View) {
        val intent = Intent(
            appointment.context,
            BookingAppointmentDetailActivity::class.java
        )
        // Ids and duration are converted with toInt(), so they are sent as Int extras.
        intent.putExtra("ARG_APPOINTMENT_ID", appointment.appointment.appointment_id.toInt())
        intent.putExtra("ARG_ACTIVITY_NAME", appointment.appointment.activity_name)
        intent.putExtra("ARG_CARD_ID", appointment.appointment.card_id.toInt())
        intent.putExtra("ARG_SLOT_ID", appointment.appointment.slot_id.toInt())
        intent.putExtra("ARG_START_TIME", appointment.appointment.start_time)
        intent.putExtra("ARG_END_TIME", appointment.appointment.end_time)
        intent.putExtra("ARG_DURATION", appointment.appointment.duration.toInt())
        intent.putExtra("ARG_PHONE", appointment.appointment.contact)
        intent.putExtra("ARG_REMARK", appointment.appointment.remark)
        intent.putExtra("ARG_FULL_PATH_IMAGE",ImageUrlBuilder().buildUrl(appointment.context,appointment.appointment.image))
        intent.putExtra("ARG_ARRAY_INT_DAY", CalendarUtil().parseWeekdays(appointment.appointment.weekdays))
        // The booking's list filter is sent as ARG_STATUS_ACTIVE, separate from the appointment's
        // own status on the next line.
        intent.putExtra("ARG_STATUS_ACTIVE", appointment.filter)
        intent.putExtra("ARG_APPOINTMENT_STATUS", appointment.appointment.status)
        appointment.context.startActivity(intent)
    }
}
