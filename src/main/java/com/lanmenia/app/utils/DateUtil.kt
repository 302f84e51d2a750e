/*
 * Parses server date strings in a few fixed patterns into epoch values, and formats epoch seconds,
 * milliseconds, Dates and Calendars as display text in a time zone the caller chooses. Most
 * methods build a new SimpleDateFormat on each call; the two shared formatters, gmtDateTimeFormat
 * and isoFormat, are used only inside @Synchronized methods because SimpleDateFormat keeps mutable
 * state. Some parsers chain: parseTimeMillis retries through parseLocalMillis, and
 * formatIsoDateTime falls back to formatGmtDateTime, which ends in formatEpochDateTime. Day checks
 * such as isToday and isSameDate use the device's default zone, and label words come from
 * getLocalizedString.
 */
package com.lanmenia.app.utils

import android.content.Context
import android.os.Build
import android.text.format.DateFormat
import android.text.format.DateUtils
import com.lanmenia.app.app.App
import com.lanmenia.app.localisation.getLocalizedString
import draugiemgroup.mapon.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object DateUtil {



    /**
     * Parses the 'T'-separated form. A null input and a parse failure both return 0, so a caller
     * can't tell a failure from the epoch itself. A null zone leaves the parser on the device
     * default zone.
     */
    private fun parseLocalMillis(dateString: String?, zone: TimeZone?): Long {
        if (dateString == null) return 0L
        val cal = Calendar.getInstance()
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        zone?.let { df.timeZone = it }
        return try {
            cal.time = df.parse(dateString)
            cal.timeInMillis
        } catch (e: ParseException) {
            e.printStackTrace()
            0L
        }
    }

    /**
     * Tries the space-separated form first. On a ParseException it retries the 'T'-separated form
     * in the same zone, so either shape is accepted, and 0 means neither matched.
     */
    fun parseTimeMillis(dateString: String?, zone: TimeZone? = null): Long {
        if (dateString == null) return 0L
        val calendar = Calendar.getInstance()
        val dateParser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        if (zone != null) dateParser.timeZone = zone
        return try {
            calendar.time = dateParser.parse(dateString)
            calendar.timeInMillis
        } catch (ex: ParseException) {
            parseLocalMillis(dateString, zone)
        }
    }

    /**
     * Unlike the other parsers, this returns null rather than 0 for a null or unparseable input.
     * It is synchronized because isoFormat is one shared instance.
     */
    @Synchronized fun parseIsoMillisOrNull(dateString: String?): Long? {
        if (dateString == null) return null
        return try {
            isoFormat.parse(dateString).time
        } catch (e: ParseException) {
            null
        }
    }

    fun parseIsoSeconds(rfc: String): Long {
        // Uses the device default zone. A ParseException reaches the caller, and the division
        // drops any milliseconds.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(rfc).time / 1000
    }

    /**
     * Seconds under a minute are dropped. For example, 5400 s gives min 90, hours 1 and m 30, so
     * "1 h 30 min". 7200 s has m == 0 and gives "2 h", and 0 s also takes that branch and gives "0
     * h".
     */
    fun formatDurationShort(seconds: Int, context: Context): String {
        val min = seconds / 60
        val hours = min / 60
        val m = min % 60
        return if (m == 0) "$hours ${getLocalizedString(R.string.short_hours)}"
        else if (hours == 0) "$m ${getLocalizedString(R.string.short_minutes)}"
        else "$hours ${getLocalizedString(R.string.short_hours)} ${abs(m)} ${getLocalizedString(R.string.short_minutes)}"
    }


    /**
     * Worked example: 90000 s gives 1500 minutes, then 25 h and 0 min, then 1 day and 1 h, so the
     * text is "1 d 1 h". Exactly 86400 s stays "24 h" because the day split needs more than 24
     * hours.
     */
    fun formatDuration(seconds: Int): String {
        var minutes = 0
        var hours = 0
        var days = 0

        // Hours are split out only when there are 60 or more whole minutes; otherwise everything
        // stays in minutes.
        if (seconds / 60 > 59) {
            minutes = seconds / 60
            hours = minutes / 60
            minutes %= 60
        } else {
            minutes = seconds / 60
        }

        if (hours > 24) {
            days = hours / 24
            hours %= 24
        }
        val elapsedText = StringBuilder()
        if (days > 0)
            elapsedText.append("$days ${getLocalizedString(R.string.short_days)}")
        if (hours > 0) {
            // A separator is added only when an earlier unit was written, so the text never starts
            // with a space.
            if (elapsedText.isNotBlank())
                elapsedText.append(" ")
            elapsedText.append("$hours ${getLocalizedString(R.string.short_hours)}")
        }
        if (minutes > 0) {
            if (elapsedText.isNotBlank())
                elapsedText.append(" ")
            elapsedText.append("$minutes ${getLocalizedString(R.string.short_minutes)}")
        }
        // Zero, negative or under-a-minute input leaves the builder empty and falls back to the
        // less-than-a-minute text.
        if (elapsedText.isEmpty())
            elapsedText.append(getLocalizedString(R.string.unit_less_than_minute))

        return elapsedText.toString()
    }

    fun formatElapsed(context: Context, start: Int, end: Int, tz: TimeZone): String {
        // start and end are epoch seconds.
        var duration = end - start
        // A non-positive end with a non-positive difference is treated as still running, so the
        // time is measured from start to the current epoch second.
        if (duration <= 0 && end <= 0) {
            duration = (System.currentTimeMillis() / 1000).toInt() - start
        }
        return formatDuration(duration)
    }

    fun parseDateTimeSeconds(rfc: String): Long {
        // Parses in the device default zone. A failure throws instead of returning a default.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return format.parse(rfc).time / 1000
    }

    //convert to string in GMT time zone
    private val gmtDateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    @Synchronized fun formatGmt(millis: Long): String {
        // The zone is set again on every call before formatting the shared instance.
        gmtDateTimeFormat.timeZone = TimeZone.getTimeZone("GMT")
        return gmtDateTimeFormat.format(Date(millis))
    }


    //convert a GMT date-time string to the given time zone, "-" if it can't be parsed
    fun formatLocalDateTime(gmt: String?, timeZone: TimeZone): String? {
        if (gmt == null)
            return null
        // The input is read as GMT and rendered as day.month.year hour:minute in timeZone. After a
        // successful parse the date is non-null, so "-" comes only from the parse failure.
        val gmtParser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        gmtParser.timeZone = TimeZone.getTimeZone("GMT")
        var date: Date? = null
        try {
            date = gmtParser.parse(gmt)
        } catch (e: ParseException) {
            return "-"
        }

        val localParser = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        localParser.timeZone = timeZone
        return (if (date != null) localParser.format(date.time) else "-")
    }

    /**
     * A null zone keeps the device default zone.
     */
    fun formatTimestamp(date: Date, zone: TimeZone? = null): String = run {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        zone?.let { format.timeZone = it }
        format.format(date)
    }

    /**
     * seconds is in epoch seconds. A null zone falls back to GMT. Locale.US keeps the digits and AM/PM
     * markers fixed regardless of device language.
     */
    fun formatEpochDateTime(seconds: Long, ctx: Context, zone: TimeZone?): String = run {
        // The 12 or 24 hour pattern follows the device setting.
        val pattern = if (DateFormat.is24HourFormat(ctx)) "dd.MM.yyyy HH:mm"
        else "dd.MM.yyyy hh:mm a"
        val format = SimpleDateFormat(pattern, Locale.US)
        // let returns Unit for a non-null zone, so the run block applies GMT only when zone is
        // null.
        zone?.let { format.timeZone = it } ?: run { format.timeZone = TimeZone.getTimeZone("GMT") }
        format.format(Date(seconds * 1000))
    }

    /**
     * The string is read as GMT. A parse failure throws to the caller.
     */
    fun formatGmtDateTime(gmt: String, ctx: Context, zone: TimeZone?): String {
        val parseFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        parseFormat.timeZone = TimeZone.getTimeZone("GMT")
        val date = parseFormat.parse(gmt)
        return formatEpochDateTime(date.time / 1000, ctx, zone)
    }

    /**
     * Tries the 'T' form first. Any exception falls back to the space form, which throws if that
     * form also fails.
     */
    fun formatIsoDateTime(gmt: String, ctx: Context, zone: TimeZone?): String {
        val parseFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        parseFormat.timeZone = TimeZone.getTimeZone("GMT")
        return try {
            val date = parseFormat.parse(gmt)
            formatEpochDateTime(date.time / 1000, ctx, zone)
        } catch (e: Exception) {
            formatGmtDateTime(gmt, ctx, zone)
        }
    }

    fun formatShortDate(date: Date, tz: TimeZone): String = run {
        // Uses the default locale's SHORT date style, rendered in tz.
        java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).apply { timeZone = tz }.format(date)
    }

    // (UTC) date in Epoch seconds
    fun formatEpochMinutes(seconds: Long, zone: TimeZone?): String = run {
        // Minute precision with year first. A null zone renders in GMT.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        zone?.let { format.timeZone = it } ?: run { format.timeZone = TimeZone.getTimeZone("GMT") }
        format.format(Date(seconds * 1000))
    }

    // (UTC) date in Epoch seconds
    fun formatEpochDayTime(seconds: Long, ctx: Context, zone: TimeZone?): String = run {
        // Day and month only, with no year, in 12 or 24 hour style to match the device.
        val pattern = if (DateFormat.is24HourFormat(ctx)) "dd.MM HH:mm"
        else "dd.MM hh:mm a"
        val format = SimpleDateFormat(pattern, Locale.US)
        zone?.let { format.timeZone = it } ?: run { format.timeZone = TimeZone.getTimeZone("GMT") }
        format.format(Date(seconds * 1000))
    }




    // return time in user defined time zone, followed by the date if it is not today
    fun formatGmtTimeSmart(gmt: String, ctx: Context, tz: TimeZone): String {
        val parseFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        parseFormat.timeZone = TimeZone.getTimeZone("GMT")

        val timeFormat = if (DateFormat.is24HourFormat(ctx)) "HH:mm" else "hh:mm a"

        val cal = Calendar.getInstance()
        // The instant comes from parsing the string as GMT.
        cal.timeInMillis = parseFormat.parse(gmt).time
        // The today and current-year checks use the device default zone, while the text is
        // rendered in tz. Today gives only the time, this year adds ", MMM dd", and other years
        // also add the year.
        val dateFormat =
            if (isToday(cal)) ""
            else {
                if (isCurrentYear(cal)) ", MMM dd"
                else ", MMM dd, yyyy"
            }

        val format = SimpleDateFormat(timeFormat + dateFormat, Locale.US)
        format.timeZone = tz
        return format.format(cal.time)
    }


    //convert a GMT date string to "today, time" or a short date and time in the user's time zone
    fun formatTodayOrDate(date: String, ctx: Context, userTimeZone: TimeZone): String {
        // Adding +0000 lets the Z pattern read the string as GMT whatever sdf.timeZone is, so
        // userTimeZone only affects the output.
        val date = date + "+0000"
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault())
        sdf.timeZone = userTimeZone
        val parsedDate = sdf.parse(date)
        val today = Date()
        // The same-day test runs in the device default zone.
        if (isSameDate(parsedDate, today)) {
            // The same formatter is reused, so the user zone set above still applies to the new
            // pattern.
            sdf.applyLocalizedPattern("HH:mm")
            return getLocalizedString(R.string.today) + ", " + sdf.format(parsedDate!!)
        } else {
            sdf.applyPattern("dd/MM/yy HH:mm")
            return sdf.format(parsedDate!!)
        }
    }

    fun formatShortDateMillis(millis: Long, tz: TimeZone): String = run {
        // DateFormat.format accepts a Number and reads it as epoch milliseconds.
        java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).apply { timeZone = tz }.format(millis)
    }

    fun formatDateWithTime(millis: Long, tz: TimeZone, ctx: Context): String {
        val date = Calendar.getInstance()
        // The today check uses the device default zone.
        date.timeInMillis = millis

        // millis is in milliseconds here, but formatTime expects seconds.
        return if (isToday(date)) "${getLocalizedString(R.string.today)}, ${formatTime(millis / 1000, ctx, tz)}"
        else {
            "${formatShortDateMillis(millis, tz)} ${formatTime(millis / 1000, ctx, tz)}"
        }
    }

    fun formatIsoWithOffset(gmt: String, tz: TimeZone): String? {
        val parseFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
        parseFormat.timeZone = TimeZone.getTimeZone("GMT")
        val date = parseFormat.parse(gmt)
        // Output is minute precision in tz, and a null tz would mean GMT.
        return formatEpochMinutes(date.time / 1000, tz)
    }

    //  return date in user defined time zone
    fun formatTime(seconds: Long, ctx: Context, zone: TimeZone?): String {
        // A null zone renders in GMT. Locale.US keeps the AM/PM markers in English.
        val format =
                SimpleDateFormat(
                    if (DateFormat.is24HourFormat(ctx)) "HH:mm" else "hh:mm a",
                    Locale.US
                ).apply {
                    zone?.let { timeZone = it } ?: run { timeZone = TimeZone.getTimeZone("GMT") }
                }
        return format.format(Date(seconds * 1000))
    }

    /**
     * millis is in epoch milliseconds, and 0 means no date. Both instants are cut to midnight in the
     * device zone, then compared as whole days.
     */
    fun formatRelativeDay(context: Context, millis: Long): String? {
        if (millis == 0L) return null
        val cal = Calendar.getInstance()
        cal.timeInMillis = System.currentTimeMillis()
        // Both the current time and millis are cut to local midnight so that whole days compare
        // equal.
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        val todayRoundedDown = cal.timeInMillis

        // Read after the cut, from the same calendar, so the year matches todayRoundedDown.
        val todayYear = cal[Calendar.YEAR]

        cal.setTimeInMillis(millis)
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        val dayRoundedDown = cal.timeInMillis
        val year = cal[Calendar.YEAR]

        val oneDayMillis = 24 * 60 * 60 * 1000.toLong()
        // Any moment of the previous day cuts to one day before today's midnight and gives the
        // yesterday text.
        return if (dayRoundedDown == todayRoundedDown) getLocalizedString(R.string.today)
        else if (dayRoundedDown + oneDayMillis == todayRoundedDown) getLocalizedString(R.string.yesterday)
        else if (todayYear == year) DateUtils.formatDateTime(
            context,
            dayRoundedDown,
            DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_NO_YEAR
        )
        else DateUtils.formatDateTime(context, dayRoundedDown, DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_YEAR)
    }

    /**
     * Both the pattern and the locale are the device default, as is the zone.
     */
    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    fun formatDayMonth(calendar: Calendar, tz: TimeZone): String {
        // The pattern includes a dot and a space between day and abbreviated month.
        val format = SimpleDateFormat("dd. MMM", Locale.getDefault())
        format.timeZone = tz
        return format.format(calendar.time)
    }


    /**
     * Each unit is truncated from the one below it. For example, 5400000 ms gives HOURS 1, MINUTES
     * 90 and SECONDS 5400. A negative span gives negative counts truncated toward zero.
     */
    fun durationIn(start: Long, end: Long, type: TYPE): Int {
        val duration = end - start
        return try {
            val second = duration / 1000
            val minutes = second / 60
            val hours = minutes / 60
            val days = hours / 24

            when (type) {
                TYPE.DAYS -> days.toInt()
                TYPE.HOURS -> hours.toInt()
                TYPE.MINUTES -> minutes.toInt()
                TYPE.SECONDS -> second.toInt()
                TYPE.MILLIS -> duration.toInt()
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Chooses which unit durationIn returns.
     */
    enum class TYPE {
        DAYS, HOURS, MINUTES, SECONDS, MILLIS
    }

    fun formatLocaleDate(
        calendar: Calendar
    ): String {
        // Uses the device's locale date format, rendered in the default zone.
        val dateFormat = DateFormat.getDateFormat(App.getInstance().applicationContext)
        return dateFormat.format(calendar.time)
    }

    fun parseTimeStringMillis(timeString: String): Long {
        val calendar = Calendar.getInstance()
        // Uses the default locale and zone. On a parse failure the method returns the current time
        // rather than 0.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var date: Date? = null
        try {
            date = format.parse(timeString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        if (date != null) {
            calendar.time = date
        } else {
            return System.currentTimeMillis()
        }

        return calendar.timeInMillis
    }


    fun isSameDay(calendar: Calendar?, other: Calendar?): Boolean {
        // A null argument throws IllegalArgumentException.
        require(calendar != null && other != null) { "The dates must not be null" }
        // Era, year and day of year are each read in their own calendar's zone.
        return calendar[Calendar.ERA] == other[Calendar.ERA] && calendar[Calendar.YEAR] == other[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] == other[Calendar.DAY_OF_YEAR]
    }

    fun isSameDate(date: Date?, other: Date?): Boolean {
        require(date != null && other != null) { "The dates must not be null" }
        // Both instants are placed in the device default zone before the day check.
        val cal1 = Calendar.getInstance()
        cal1.setTime(date)
        val cal2 = Calendar.getInstance()
        cal2.setTime(other)
        return isSameDay(cal1, cal2)
    }

    fun isSameYearPair(cal: Calendar, cal2: Calendar): Boolean {
        return cal2.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal2.get(Calendar.YEAR) == cal.get(
            Calendar.YEAR
        )
    }

    fun isCurrentYear(cal: Calendar): Boolean {
        // Compares only the year in the device default zone.
        return Calendar.getInstance().get(Calendar.YEAR) == cal.get(Calendar.YEAR)
    }

    fun isToday(cal: Calendar): Boolean {
        return isSameDay(cal, Calendar.getInstance())
    }

    fun isYesterday(calendar: Calendar): Boolean {
        val cal = Calendar.getInstance()
        // add rolls over months and years, so on the first of a month the previous day is the last
        // day of the prior month.
        cal.add(Calendar.DATE, -1)
        return isSameDay(calendar, cal)
    }

    /**
     * Moves both ends of a period by the whole days in spanMillis (a negative span moves it back).
     * They move by calendar days, so a daylight saving hour inside the span leaves them on their
     * day edges.
     */
    fun shiftByDays(start: Calendar, end: Calendar, spanMillis: Long) {
        // Rounds to the nearest whole day. For example, 36 hours is 1.5 days and rounds to 2,
        // while -1.5 rounds to -1.
        val days = Math.round(spanMillis / 86_400_000.0).toInt()
        end.add(Calendar.DAY_OF_MONTH, days)
        start.add(Calendar.DAY_OF_MONTH, days)
    }

    /**
     * On API 24 and above the XXX pattern accepts offsets like +02:00 and Z, and older versions
     * fall back to the Z pattern, which accepts +0200. Locale.UK keeps digit parsing fixed.
     */
    private val isoFormat: SimpleDateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.UK)
    } else {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK)
    }
}
