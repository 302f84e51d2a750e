/*
 * Holds a date-range selection for a car-routes screen as a committed start and end Calendar, plus
 * optional pending replacements. It formats either end for display through DateFormatter, using
 * the format from LoginManager. Pending values set from outside take precedence in period() and
 * the four formatting methods until didSaveTimePeriod() commits them and publishes the pair
 * through timePeriodUpdated. jumpTimePeriod() shifts the committed range by its own length,
 * clamping the ends so they don't pass the day of currentCalendar.
 */
package com.lanmenia.app.fresh.viewModels

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.text.format.DateUtils
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.utils.DateFormatter
import java.util.Calendar

class CarRoutesViewModel(private val loginManager: LoginManager) : ViewModel() {

    /**
     * Captured once when the model is built and never updated, so every clamp compares against
     * that moment rather than the current time.
     */
    private val currentCalendar = Calendar.getInstance()

    private val mutableTimePeriodUpdated = MutableLiveData<Pair<Calendar, Calendar>>()
    val timePeriodUpdated: LiveData<Pair<Calendar, Calendar>> = mutableTimePeriodUpdated

    // Pending selection, applied by didSaveTimePeriod()
    var tempFromCalendar: Calendar? = null
    var tempToCalendar: Calendar? = null

    /**
     * By default the range covers the whole current day, from 00:00:00.000 to 23:59:59.999.
     */
    var fromCalendar: Calendar = normalizedCalendarForStart(Calendar.getInstance())
    var toCalendar: Calendar = normalizedCalendarForEnd(Calendar.getInstance())

    /**
     * When the shifted end reaches currentCalendar, this returns a copy of currentCalendar moved to
     * 23:59:59.999 of its day, so the end never passes that day.
     */
    private fun normalizedCalendarTo(shiftedCalendar: Calendar, currentCalendar: Calendar): Calendar =
        if (shiftedCalendar.timeInMillis >= currentCalendar.timeInMillis)
            normalizedCalendarForEnd(currentCalendar.clone() as Calendar)
        else shiftedCalendar

    /**
     * Same clamp for the start, but only when it is strictly later; the copy is moved to
     * 00:00:00.000 of its day.
     */
    private fun normalizedCalendarFrom(shiftedCalendar: Calendar, currentCalendar: Calendar): Calendar =
        if (shiftedCalendar.timeInMillis > currentCalendar.timeInMillis)
            normalizedCalendarForStart(currentCalendar.clone() as Calendar)
        else shiftedCalendar

    // Length of the selected period in days, at least 1
    fun period(): Int {

        // Pending values win, so a range that is chosen but not yet saved sets the length,
        // including the step jumpTimePeriod() uses.
        val calTo = (tempToCalendar ?: toCalendar)
        val calFrom = (tempFromCalendar ?: fromCalendar)

        val roundedDays =
            Math.round((calTo.timeInMillis.toDouble() - calFrom.timeInMillis.toDouble()) / DateUtils.DAY_IN_MILLIS)
        val ceilDays =
            Math.ceil((calTo.timeInMillis.toDouble() - calFrom.timeInMillis.toDouble()) / DateUtils.DAY_IN_MILLIS)

        // ceilDays - (ceilDays - roundedDays) equals roundedDays, so the result is the day count
        // rounded to nearest. For example, 00:00:00.000 to 23:59:59.999 of one day gives
        // 0.99999999, which rounds to 1.
        val days = (ceilDays - (ceilDays - roundedDays)).toInt()

        return if (days <= 0) 1 else days
    }

    /**
     * Mutates the given calendar in place and returns it. The date-field sets leave the day
     * unchanged; only the time moves to the last millisecond. Callers pass a fresh instance or a
     * clone of currentCalendar so that shared state isn't altered.
     */
    private fun normalizedCalendarForEnd(calendar: Calendar): Calendar {
        calendar.set(Calendar.YEAR, calendar[Calendar.YEAR])
        calendar.set(Calendar.MONTH, calendar[Calendar.MONTH])
        calendar.set(Calendar.DAY_OF_MONTH, calendar[Calendar.DAY_OF_MONTH])
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar
    }

    /**
     * Counterpart of normalizedCalendarForEnd that moves the time to the first millisecond of the
     * same day, also in place.
     */
    private fun normalizedCalendarForStart(calendar: Calendar): Calendar {
        calendar.set(Calendar.YEAR, calendar[Calendar.YEAR])
        calendar.set(Calendar.MONTH, calendar[Calendar.MONTH])
        calendar.set(Calendar.DAY_OF_MONTH, calendar[Calendar.DAY_OF_MONTH])
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    /**
     * Checked against the device clock through DateUtils.isToday, not against currentCalendar; it
     * is true only when both committed ends fall on today.
     */
    private val isBothToday: Boolean
        get() = DateUtils.isToday(fromCalendar.timeInMillis) && DateUtils.isToday(toCalendar.timeInMillis)

    /**
     * True when either committed end falls on today.
     */
    private val isToday: Boolean
        get() = DateUtils.isToday(fromCalendar.timeInMillis) || DateUtils.isToday(toCalendar.timeInMillis)

    /**
     * Shifts the given instance itself, so the field passed in changes even before the clamped
     * result is assigned back.
     */
    private fun addCalendarDays(calendar: Calendar, days: Int): Calendar {
        calendar.add(Calendar.DAY_OF_MONTH, days)
        return calendar
    }

    fun didSaveTimePeriod() {
        // With nothing pending there is nothing to commit, and observers are not notified.
        if (tempFromCalendar == null && tempToCalendar == null) return

        val fromDate = (tempFromCalendar ?: fromCalendar)
        val toDate = (tempToCalendar ?: toCalendar)

        fromCalendar = (tempFromCalendar ?: fromCalendar)
        toCalendar = (tempToCalendar ?: toCalendar)
        // LiveData.setValue must be called on the main thread, and observers are notified
        // synchronously.
        mutableTimePeriodUpdated.value = Pair(fromDate, toDate)

        // Cleared after the commit so that the getters and period() fall back to the committed
        // fields.
        tempFromCalendar = null
        tempToCalendar = null
    }

    fun fromDateValue(): String {
        // Shows the pending start if one is set, otherwise the committed one.
        val calendarDate = (tempFromCalendar ?: fromCalendar)
        return DateFormatter.formatDate(calendarDate.time, loginManager.dateTimeFormat())
    }

    fun fromHourValue(): String {
        val calendarDate = (tempFromCalendar ?: fromCalendar)
        return DateFormatter.formatHour(calendarDate.time, loginManager.dateTimeFormat())
    }

    fun toDateValue(): String {
        val calendarDate = (tempToCalendar ?: toCalendar)
        return DateFormatter.formatDate(calendarDate.time, loginManager.dateTimeFormat())
    }

    fun toHourValue(): String {
        val calendarDate = (tempToCalendar ?: toCalendar)
        return DateFormatter.formatHour(calendarDate.time, loginManager.dateTimeFormat())
    }

    /**
     * Works on the committed fields only and does not publish timePeriodUpdated. Example: a range
     * over days 4 to 6 (00:00 to 23:59:59.999) gives a period of 3, so BACKWARD moves it to days 1
     * to 3.
     */
    fun jumpTimePeriod(direction: TimePeriodSwitchDirection) {
        val period = period()
        when (direction) {
            TimePeriodSwitchDirection.BACKWARD -> {
                fromCalendar = normalizedCalendarFrom(
                    addCalendarDays(fromCalendar, -period), currentCalendar
                )
                toCalendar =
                    normalizedCalendarTo(addCalendarDays(toCalendar, -period), currentCalendar)
            }
            TimePeriodSwitchDirection.FORWARD -> when {
                // Both ends are today, so a forward step would pass today; the range resets to the
                // whole day of currentCalendar instead.
                isBothToday -> {
                    fromCalendar = normalizedCalendarForStart(currentCalendar.clone() as Calendar)
                    toCalendar = normalizedCalendarForEnd(currentCalendar.clone() as Calendar)
                }
                // Only one end is today, so the end stays and the start moves by period, clamped
                // to the start of currentCalendar's day. Example: start two days ago, end tonight,
                // period 3. The shift lands on tomorrow 00:00, which is later than
                // currentCalendar, so the start becomes today 00:00.
                isToday -> fromCalendar =
                    normalizedCalendarFrom(addCalendarDays(fromCalendar, period), currentCalendar)
                else        -> {
                    // Each end moves by period. The start is pulled back to the day start only
                    // when it is later than currentCalendar; the end is pulled back to the day end
                    // already when it reaches currentCalendar.
                    fromCalendar = normalizedCalendarFrom(addCalendarDays(fromCalendar, period), currentCalendar)
                    toCalendar = normalizedCalendarTo(addCalendarDays(toCalendar, period), currentCalendar)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    class Factory(private val loginManager: LoginManager) : ViewModelProvider.NewInstanceFactory() {

        /**
         * Ignores modelClass and always returns a new CarRoutesViewModel, cast unchecked to T.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return CarRoutesViewModel(loginManager) as T
        }
    }
}
