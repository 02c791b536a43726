package adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.synera.cards.client.BookingDetailActivity
import com.synera.cards.client.BookingSlotActivity
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.yaowarat.R
import images.ImageUrlBuilder

/**
 * One row per bookable activity. Its slots come merged: times joined with "," and weekdays with
 * "::". A row opens BookingDetailActivity with them.
 */
class BookingSlotAdapter(
    private val slots: List<BookingSlotResponse.DataModel>,
    private val activity: BookingSlotActivity
) : RecyclerView.Adapter<BookingSlotAdapter.SlotViewHolder>() {

    class SlotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val activityNameView: TextView = view.findViewById(R.id.tv_activity_name)
        val staffNameView: TextView = view.findViewById(R.id.tv_manager_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlotViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_booking_slot, parent, false)
        return SlotViewHolder(view)
    }

    override fun getItemCount(): Int = slots.size

    override fun onBindViewHolder(holder: SlotViewHolder, position: Int) {
        val slot = slots[position]
        holder.activityNameView.text = slot.activity_name
        holder.staffNameView.text = slot.staff_name
        holder.itemView.setOnClickListener {
            val intent = Intent(activity, BookingDetailActivity::class.java)
            intent.putExtra("ARG_ACTIVITY_NAME", slot.activity_name)
            intent.putExtra("ARG_CARD_ID", slot.card_id.toInt())
            intent.putExtra("ARG_SLOT_ID", slot.slot_id.toInt())
            intent.putExtra("ARG_DURATION", slot.duration.toInt())
            intent.putExtra("ARG_START_TIME", slot.start_time)
            intent.putExtra("ARG_END_TIME", slot.end_time)
            intent.putExtra("ARG_FULL_PATH_IMAGE", ImageUrlBuilder().buildUrl(activity, slot.image))
            intent.putExtra("ARG_ARRAY_INT_DAY", slot.weekdays)
            activity.startActivity(intent)
        }
    }
}
