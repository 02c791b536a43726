/*
 * Splits epoch-millisecond timestamps into calendar parts and picks schedule days. dayInfo formats
 * each part with a fresh formatter from createDefaultZoneFormat in the default zone and locale,
 * while its weekday index comes from UTC day arithmetic. parseWeekdays turns text such as
 * "MON,FRI" into indexes that collectDaysInRange matches day by day, and formatTimeRange renders a
 * start plus minutes as "HH:mm - HH:mm".
 */
package app.cards

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CalendarUtil {
    /**
     * Read-only snapshot where timestamp holds the millisecond value the parts came from.
     */
    class DayInfo(
        year: Int,
        monthLongText: String?,
        monthShortText: String?,
        monthShortNumeric: Int,
        dayLongText: String?,
        dayShortText: String?,
        dayShortNumeric: Int,
        hour: Int,
        minute: Int,
        second: Int,
        millisecond: Int,
        weekdayIndex: Int,
        time: Long
    ) {
        val year: Int = year
        val monthLongText: String? = monthLongText
        val monthShortText: String? = monthShortText
        val dayShortText: String? = dayShortText
        val dayShortNumeric: Int = dayShortNumeric
        val hour: Int = hour
        val minute: Int = minute
        val weekdayIndex: Int = weekdayIndex
        val timestamp: Long = time
    }

    fun dayInfo(unixMillis: Long): DayInfo {
        val weekdayIndex: Int
        val timestamp: Long = unixMillis
        // Each numeric part parses the text of a one-field pattern, so "MM" gives "03" and toInt
        // yields 3.
        var millisecond: Int =
            (createDefaultZoneFormat("S").format(Date(unixMillis))).toInt()
        var second: Int =
            (createDefaultZoneFormat("s").format(Date(unixMillis))).toInt()
        var minute: Int =
            (createDefaultZoneFormat("m").format(Date(unixMillis))).toInt()
        var hour: Int =
            (createDefaultZoneFormat("H").format(Date(unixMillis))).toInt()
        var dayShortNumeric: Int =
            (createDefaultZoneFormat("d").format(Date(unixMillis))).toInt()
        val dayLongText: String? = createDefaultZoneFormat("EEEE").format(Date(unixMillis))
        val dayShortText: String? = createDefaultZoneFormat("EEE").format(Date(unixMillis))
        var monthShortNumeric: Int =
            (createDefaultZoneFormat("MM").format(Date(unixMillis))).toInt()
        val monthLongText: String? = createDefaultZoneFormat("MMMM").format(Date(unixMillis))
        val monthShortText: String? = createDefaultZoneFormat("MMM").format(Date(unixMillis))
        // 0 = Sunday; day 0 of the epoch was a Thursday
        weekdayIndex = ((unixMillis / DateUtils.DAY_IN_MILLIS % 7 + 4) % 7).toInt()
        var year: Int =
            (createDefaultZoneFormat("yyyy").format(Date(unixMillis))).toInt()
        return DayInfo(
            year,
            monthLongText,
            monthShortText,
            monthShortNumeric,
            dayLongText,
            dayShortText,
            dayShortNumeric,
            hour,
            minute,
            second,
            millisecond,
            weekdayIndex,
            timestamp
        )
    }

    fun collectDaysInRange(from: Long, to: Long, weekdays: IntArray?): ArrayList<DayInfo> {
        val result = ArrayList<DayInfo>()
        // Rounds from down to UTC midnight, so from = 1.5 days starts the cursor at 1 day, while
        // to stays exclusive.
        var cursor = from - from % DateUtils.DAY_IN_MILLIS
        while (cursor < to) {

            // Day 3 after the epoch gives (3 % 7 + 4) % 7 = 0, Sunday, since day 0 was a Thursday.
            val weekdayIndex = ((cursor / DateUtils.DAY_IN_MILLIS % 7 + 4) % 7).toInt()
            // Dereferenced only inside the loop, so a null throws only if the range holds a day,
            // and an empty array gives an empty list.
            for (i in weekdays!!) {
                if (i == weekdayIndex) {
                    result.add(dayInfo(cursor))
                    // A weekday listed twice still adds the day once.
                    break
                }
            }
            cursor += DateUtils.DAY_IN_MILLIS
        }
        return result
    }

    /**
     * Case-sensitive substring checks mean "SUNDAY" matches SUN and "mon" matches nothing, and the
     * output is ascending and unique, so "FRI,MON,MON" gives [1, 5].
     */
    fun parseWeekdays(weekdays: String): IntArray {
        val result = ArrayList<Int>()
        if (weekdays.contains("SUN")) result.add(0)
        if (weekdays.contains("MON")) result.add(1)
        if (weekdays.contains("TUE")) result.add(2)
        if (weekdays.contains("WED")) result.add(3)
        if (weekdays.contains("THU")) result.add(4)
        if (weekdays.contains("FRI")) result.add(5)
        if (weekdays.contains("SAT")) result.add(6)
        val rs = IntArray(result.size)
        for (i in rs.indices) rs[i] = result.get(i)
        return rs
    }

    fun createDefaultZoneFormat(format: String?): SimpleDateFormat {
        val dateFormat = SimpleDateFormat(format)
        dateFormat.timeZone = TimeZone.getDefault()
        return dateFormat
    }

    fun formatTimeRange(startTime: Long, duration: Int): String {
        // duration is in minutes, so a start at 09:00 with 90 yields "09:00 - 10:30".
        return createDefaultZoneFormat("HH:mm").format(Date(startTime)) + " - " +
                createDefaultZoneFormat("HH:mm").format(Date(startTime + duration * 60 * 1000))
    }

}
