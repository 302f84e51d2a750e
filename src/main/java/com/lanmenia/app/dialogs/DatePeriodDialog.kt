/*
 * Both pickers start at the days of the given start and end Calendars. On OK each picked day is
 * written onto a clone of its initial Calendar, so the caller's objects stay unchanged. Each
 * changed flag comes from a day-level comparison with DateUtil.isSameDay.
 */
package com.lanmenia.app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.DatePicker
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R
import java.util.Calendar

/**
 * Picks a period: a start and an end date. OK hands both to the result, each flagged as changed or
 * not; closing the dialog otherwise hands on nothing.
 */
class DatePeriodDialog(
    context: Context,
    private val start: Calendar,
    private val end: Calendar,
    private val result: SelectDatePeriodResult
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_date_period)
        val startPicker = findViewById<DatePicker>(R.id.dpStart)
        val endPicker = findViewById<DatePicker>(R.id.dpEnd)
        // Calendar.MONTH and DatePicker months are both zero-based, so the value passes unchanged.
        startPicker.updateDate(start[Calendar.YEAR], start[Calendar.MONTH], start[Calendar.DAY_OF_MONTH])
        endPicker.updateDate(end[Calendar.YEAR], end[Calendar.MONTH], end[Calendar.DAY_OF_MONTH])
        findViewById<Button>(R.id.bDone).setOnClickListener {
            val newStart = picked(start, startPicker)
            val newEnd = picked(end, endPicker)
            dismiss()
            // The dialog is dismissed before the result runs; each flag is true only when the
            // picked day differs from the initial one.
            result.onDatesSelected(newStart, !DateUtil.isSameDay(newStart, start), newEnd, !DateUtil.isSameDay(newEnd, end))
        }
    }

    /**
     * Only year, month and day are replaced, so a start at 08:30 moved to another day keeps its
     * 08:30.
     */
    private fun picked(initial: Calendar, picker: DatePicker): Calendar =
        (initial.clone() as Calendar).apply { set(picker.year, picker.month, picker.dayOfMonth) }
}
