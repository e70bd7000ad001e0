/*
 * Turns stored yyyy-MM-dd birthday strings into Calendars, using null for unreadable ones.
 */
package birthdays

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object BirthdayDates {

    /** The Calendar of a yyyy-MM-dd date, or null when the date can't be read. */
    fun toCalendar(date: String): Calendar? = try {
        // Non-lenient, so "2000-02-30" throws ParseException and yields null instead of rolling
        // over to March 1.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        Calendar.getInstance().apply { time = format.parse(date)!! }
    } catch (e: ParseException) {
        null
    }
}
