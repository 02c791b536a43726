/*
 * Sorts booking slots alphabetically by activity name. A null slot throws through the non-null
 * assertions.
 */
package app.listeners

import com.synera.cards.client.models.BookingSlotResponse

class ActivityNameComparator : Comparator<BookingSlotResponse.DataModel?> {
    override fun compare(bookingSlot: BookingSlotResponse.DataModel?, otherSlot: BookingSlotResponse.DataModel?): Int {
        return compareValues(bookingSlot!!.activity_name, otherSlot!!.activity_name)
    }
}
