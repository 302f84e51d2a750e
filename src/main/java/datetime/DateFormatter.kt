package datetime

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DateFormatter {
    /** The calendar's moment in its own time zone, written with the pattern. */
    fun format(calendar: Calendar, pattern: String, locale: Locale): String =
        SimpleDateFormat(pattern, locale).apply { timeZone = calendar.timeZone }.format(calendar.time)
}
