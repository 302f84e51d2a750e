/*
 * Checks how the routes view model moves its from and to calendars: one-day steps back and forward
 * that stop at today, and a picked range that is published and then jumped by its own length. The
 * first test expects the model to start on today. Expected bounds come from day, which offsets the
 * current date and fixes the time of day.
 */
package com.lanmenia.app.fresh.viewModels

import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CarRoutesViewModelTest {

    private val viewModel = CarRoutesViewModel(ApplicationProvider.getApplicationContext<App>().getPrefs())

    /**
     * Shifts today by offset days and sets the clock fields. For example, day(-1, 23, 59, 59, 999)
     * is the last millisecond of yesterday in the default time zone.
     */
    private fun day(offset: Int, hour: Int, minute: Int, second: Int, milli: Int): Long =
        Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, offset)
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, second); set(Calendar.MILLISECOND, milli)
        }.timeInMillis

    /**
     * A period runs from midnight at the start of fromDay to 23:59:59.999 at the end of toDay,
     * compared to the millisecond.
     */
    private fun assertPeriod(fromDay: Int, toDay: Int) {
        assertEquals(day(fromDay, 0, 0, 0, 0), viewModel.fromCalendar.timeInMillis)
        assertEquals(day(toDay, 23, 59, 59, 999), viewModel.toCalendar.timeInMillis)
    }

    @Test
    fun previousAndNextMoveOneDayAndNeverPassToday() {
        viewModel.jumpTimePeriod(TimePeriodSwitchDirection.BACKWARD)
        assertPeriod(-1, -1)
        viewModel.jumpTimePeriod(TimePeriodSwitchDirection.FORWARD)
        assertPeriod(0, 0)
        // Stepping forward again from today leaves the period on today.
        viewModel.jumpTimePeriod(TimePeriodSwitchDirection.FORWARD)
        assertPeriod(0, 0)
    }

    @Test
    fun pickedPeriodIsPublishedAndJumpsMoveByItsLength() {
        var published: Pair<Calendar, Calendar>? = null
        viewModel.timePeriodUpdated.observeForever { published = it }
        viewModel.tempFromCalendar = Calendar.getInstance().apply { timeInMillis = day(-12, 0, 0, 0, 0) }
        viewModel.tempToCalendar = Calendar.getInstance().apply { timeInMillis = day(-10, 23, 59, 59, 999) }

        // Saving moves the temporary calendars into the period, publishes the period and clears
        // the temporary from calendar.
        viewModel.didSaveTimePeriod()

        assertPeriod(-12, -10)
        assertEquals(day(-12, 0, 0, 0, 0), published!!.first.timeInMillis)
        assertNull(viewModel.tempFromCalendar)
        // Days -12 to -10 make 3 days. One backward jump gives -15 to -13, and two forward jumps
        // from there give -9 to -7.
        assertEquals(3, viewModel.period())
        viewModel.jumpTimePeriod(TimePeriodSwitchDirection.BACKWARD)
        assertPeriod(-15, -13)
        viewModel.jumpTimePeriod(TimePeriodSwitchDirection.FORWARD)
        viewModel.jumpTimePeriod(TimePeriodSwitchDirection.FORWARD)
        assertPeriod(-9, -7)
    }
}
