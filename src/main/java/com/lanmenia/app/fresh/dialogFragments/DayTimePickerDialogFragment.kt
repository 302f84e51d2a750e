/*
 * Edits the route period's two ends in the activity's CarRoutesViewModel. newInstance puts the
 * start and end in the arguments as epoch milliseconds. On first creation, onCreateDialog copies
 * them into the temp calendars, then wires the four labels and the two buttons. Each label opens a
 * platform date or time picker, and its result goes through set, which stores it and calls
 * refresh. OK hands over to didSaveTimePeriod, while the Cancel button, back or a tap outside all
 * end in discard.
 */
package com.lanmenia.app.fresh.dialogFragments

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.lanmenia.app.app.App
import com.lanmenia.app.fresh.viewModels.CarRoutesViewModel
import draugiemgroup.mapon.R
import java.util.Calendar
import java.util.Date

/**
 * Picks the route period's start and end, each a day and a time, into the activity's
 * CarRoutesViewModel: the picks wait in its temp fields until OK saves them; cancelling drops them.
 */
class DayTimePickerDialogFragment : DialogFragment() {

    /**
     * Activity-scoped, so the temp picks outlive a rotation; lazy because requireActivity works
     * only once the fragment is attached.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(requireActivity(), CarRoutesViewModel.Factory(App.getInstance().prefs)).get(CarRoutesViewModel::class.java)
    }
    /**
     * Set in onCreateDialog before refresh first reads it.
     */
    private lateinit var content: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // After a recreation the view model still holds the user's picks, and seeding again from
        // the arguments would overwrite them.
        if (savedInstanceState == null) {
            // A key left out, because newInstance got a null date, leaves that temp value as it
            // was.
            arguments?.let { args ->
                if (args.containsKey(START)) viewModel.tempFromCalendar = calendar(args.getLong(START))
                if (args.containsKey(END)) viewModel.tempToCalendar = calendar(args.getLong(END))
            }
        }
        content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_day_time_picker, null)
        content.findViewById<View>(R.id.tvFromDate).setOnClickListener { pickDate(true) }
        content.findViewById<View>(R.id.tvFromHour).setOnClickListener { pickTime(true) }
        content.findViewById<View>(R.id.tvToDate).setOnClickListener { pickDate(false) }
        content.findViewById<View>(R.id.tvToHour).setOnClickListener { pickTime(false) }
        refresh()
        // The Cancel button dismisses rather than cancels, so onCancel does not run and the button
        // calls discard itself.
        return AlertDialog.Builder(requireContext())
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.didSaveTimePeriod() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> discard() }
            .create()
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        discard()
    }

    private fun discard() {
        viewModel.tempFromCalendar = null
        viewModel.tempToCalendar = null
    }

    /**
     * The callback reads current again and changes only year, month and day on a copy, so the time
     * of day stays; month is zero-based in both the picker and Calendar and passes straight
     * through.
     */
    private fun pickDate(start: Boolean) {
        val current = current(start)
        DatePickerDialog(requireContext(), { _, year, month, day ->
            set(start, (current(start).clone() as Calendar).apply { set(year, month, day) })
        }, current[Calendar.YEAR], current[Calendar.MONTH], current[Calendar.DAY_OF_MONTH]).show()
    }

    /**
     * Only hour and minute change, in 24-hour form; seconds come from the current value, so
     * 09:30:45 picked as 14:05 becomes 14:05:45.
     */
    private fun pickTime(start: Boolean) {
        val current = current(start)
        TimePickerDialog(requireContext(), { _, hour, minute ->
            set(start, (current(start).clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) })
        }, current[Calendar.HOUR_OF_DAY], current[Calendar.MINUTE], true).show()
    }

    /**
     * Per end, a temp value wins over the saved one.
     */
    private fun current(start: Boolean): Calendar =
        if (start) viewModel.tempFromCalendar ?: viewModel.fromCalendar else viewModel.tempToCalendar ?: viewModel.toCalendar

    /** The pickers hand in a changed copy, so the saved period stays as it is until OK. */
    private fun set(start: Boolean, calendar: Calendar) {
        if (start) viewModel.tempFromCalendar = calendar else viewModel.tempToCalendar = calendar
        refresh()
    }

    private fun refresh() {
        content.findViewById<TextView>(R.id.tvFromDate).text = viewModel.fromDateValue()
        content.findViewById<TextView>(R.id.tvFromHour).text = viewModel.fromHourValue()
        content.findViewById<TextView>(R.id.tvToDate).text = viewModel.toDateValue()
        content.findViewById<TextView>(R.id.tvToHour).text = viewModel.toHourValue()
    }

    private fun calendar(millis: Long): Calendar = Calendar.getInstance().apply { timeInMillis = millis }

    companion object {
        private const val START = "start"
        private const val END = "end"

        fun newInstance(start: Date?, end: Date?): DayTimePickerDialogFragment = DayTimePickerDialogFragment().apply {
            arguments = Bundle().apply {
                start?.let { putLong(START, it.time) }
                end?.let { putLong(END, it.time) }
            }
        }
    }
}
