/*
 * Shows a selected date or date range as text, with left and right arrows that step the selection
 * by its own length and a tap on the text that opens a DatePickerDialog. The selection lives in
 * Calendar fields: arrow clicks go through shiftSelection, which moves those calendars in place,
 * then refreshes the arrows, notifies the listener and redraws the text. Picker results come back
 * through onRangeSelected, which swaps in the picker's calendars and notifies the listener. Layout
 * attributes are read during init and only shape the arguments handed to the picker.
 */
package com.lanmenia.app.custom.calendar.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v7.app.AppCompatActivity
import com.lanmenia.app.app.App
import com.lanmenia.app.custom.calendar.CalendarRangeUtil
import com.lanmenia.app.custom.calendar.DatePickerDialog
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The attribute set is non-null, so the view is meant to be inflated from XML, where
 * initAttributes reads the mode and the maximum range.
 */
class CalendarSelectView @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr : Int = 0) : RelativeLayout(context, attrs, defStyleAttr), DatePickerDialog.DateRangeListener {
    private val ivArrowLeft : ImageView
    private val ivArrowRight : ImageView
    private val tvDateText : TextView

    private var isPickerOpen = false

    /**
     * Each calendar starts at the current instant in the default time zone, using the language
     * from the app preferences as its locale. Start and end are separate objects, so shifting one
     * does not move the other.
     */
    private var selectedStartDate = Calendar.getInstance(TimeZone.getDefault(), Locale(App.appManager().preferences().language()))
    private var selectedEndDate = Calendar.getInstance(TimeZone.getDefault(), Locale(App.appManager().preferences().language()))
    private var firstDateInCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale(App.appManager().preferences().language()))
    /**
     * Taken once at construction and never refreshed. It decides whether the right arrow is shown.
     */
    private var todayInCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale(App.appManager().preferences().language()))

    private var selectionMode = SelectionMode.RANGE
    private var maxRangeDays = 30

    /**
     * A no-op default, so notifyDateChanged can run before a listener is set.
     */
    private var dateChangedListener : (startDate : Calendar, endDate : Calendar) -> Unit = {_, _ -> }

    init {
        inflate(context, R.layout.layout_calendar_select, this)

        // first date in calendar: first day of the month 10 years before the current date
        firstDateInCalendar.apply {
            add(Calendar.YEAR, -10)
            set(Calendar.DATE, 1)
        }

        initAttributes(attrs)

        ivArrowLeft = findViewById(R.id.ivArrowLeft)
        setupLeftArrow()
        ivArrowRight = findViewById(R.id.ivArrowRight)
        setupRightArrow()

        tvDateText = findViewById(R.id.tvDateText)
        initDateField()
    }

    private lateinit var datePickerDialog : DatePickerDialog
    private fun initDateField(){
        // Only the start date is shown at first, because start and end begin on the same day.
        tvDateText.text = DateUtil.formatLocaleDate(selectedStartDate)
        tvDateText.setOnClickListener {
            // Blocks a second tap from stacking another dialog until dismissPicker clears the
            // flag.
            if(isPickerOpen) return@setOnClickListener
            isPickerOpen = true

            datePickerDialog =  DatePickerDialog()
            datePickerDialog.arguments = createPickerArguments()
            datePickerDialog.setDateRangeListener(this)

            // The view's context must be an AppCompatActivity; any other context throws here.
            val fragmentManager = (context as AppCompatActivity).supportFragmentManager
            val ft = fragmentManager.beginTransaction().addToBackStack(null)
            datePickerDialog.show(ft, datePickerDialog.tag)
            // Runs the show transaction now, so the fragment's dialog exists when the dismiss
            // listener is attached below.
            fragmentManager.executePendingTransactions()

            // A dismissal by back press or an outside touch goes through dismissPicker too, so the
            // open flag is reset.
            datePickerDialog.dialog!!.setOnDismissListener {
                dismissPicker()
            }
        }
    }

    private fun setupLeftArrow(){
        ivArrowLeft.setOnClickListener {
            var days = 0
            try {
                // If durationIn throws, days stays 0 and the step falls back to one day.
                days = DateUtil.durationIn(
                    selectedStartDate.time.time,
                    selectedEndDate.time.time,
                    DateUtil.TYPE.DAYS
                )
            } catch (e: Exception){

            }

            // If durationIn returns 7 for the range, the selection moves back 7 days; a single-day
            // selection (0) moves back 1.
            val daysStepBack = -(if(days == 0) 1 else days)

            shiftSelection(daysStepBack)
        }
    }

    private fun shiftSelection(shift : Int){
        // Identity check: if the picker handed back one object for both ends, adding to it twice
        // would double the shift.
        if(selectedStartDate !== selectedEndDate) selectedEndDate.add(Calendar.DATE, shift)
        // Both calendars are changed in place, so a listener holding them also sees the change.
        selectedStartDate.add(Calendar.DATE, shift)

        updateArrows(selectedStartDate, selectedEndDate)

        notifyDateChanged()

        updateDateText(selectedStartDate, selectedEndDate)
    }

    private fun setupRightArrow(){
        // Hidden at start because the initial selection contains today.
        ivArrowRight.visibility = View.INVISIBLE
        ivArrowRight.setOnClickListener{
            var days = 0
            try {
                days = DateUtil.durationIn(
                    selectedStartDate.time.time,
                    selectedEndDate.time.time,
                    DateUtil.TYPE.DAYS
                )
            } catch (e: Exception) {

            }

            val daysStepForward = if (days == 0) 1 else days
            shiftSelection(daysStepForward)
        }
    }

    private fun updateLeftArrowVisibility(startDate : Calendar, endDate : Calendar){
        // Hidden when the start is already the first calendar date, or when
        // CalendarRangeUtil.canShiftBack refuses the step.
        val leftVisible = !CalendarRangeUtil.isSameDay(firstDateInCalendar, startDate) && CalendarRangeUtil.canShiftBack(firstDateInCalendar, startDate, endDate)
        ivArrowLeft.visibility = if(leftVisible) View.VISIBLE else View.INVISIBLE
    }

    private fun updateRightArrowVisibility(startDate : Calendar, endDate : Calendar){
        // Hidden while the range holds today, so the selection never moves past it.
        val rightVisible = !CalendarRangeUtil.isInRange(todayInCalendar, startDate, endDate)
        ivArrowRight.visibility = if(rightVisible) View.VISIBLE else View.INVISIBLE
    }

    private fun updateArrows(startDate : Calendar, endDate : Calendar){
        updateLeftArrowVisibility(startDate, endDate)
        updateRightArrowVisibility(startDate, endDate)
    }

    private fun updateDateText(startDate : Calendar, endDate : Calendar?){
        val builder = StringBuilder()
        builder.append(DateUtil.formatLocaleDate(startDate))
        // A range whose end falls on the start day is shown as a single date, with no " - " part.
        if(endDate != null && !DateUtil.isSameDay(endDate, startDate)){
            builder.append(" - ")
            builder.append(DateUtil.formatLocaleDate(endDate))
        }

        tvDateText.text = builder
    }

    override fun dismissPicker(){
        // Cleared before dismissing so the next tap can open a new picker.
        isPickerOpen = false
        datePickerDialog.dismiss()
    }

    override fun onRangeSelected(start: Calendar, end: Calendar) {
        dismissPicker()
        updateDateText(start, end)
        // Text and arrows are drawn from the new values before the fields are replaced.
        updateArrows(start, end)

        // The picker's calendars are kept by reference, so later arrow shifts change those
        // objects.
        selectedStartDate = start
        selectedEndDate = end

        notifyDateChanged()
    }

    private fun createPickerArguments() : Bundle {
        val extra = Bundle()
        // Start and end travel as epoch milliseconds; the mode travels as its ordinal.
        extra.putLong("start_time", selectedStartDate.time.time)
        extra.putLong("end_time", selectedEndDate.time.time)

        extra.putInt("picker_type", selectionMode.ordinal)
        extra.putInt("picker_max_range_days", maxRangeDays)

        return extra
    }

    fun notifyDateChanged(){
        // Passes the live calendar objects, not copies, so later shifts change what the listener
        // holds.
        dateChangedListener(selectedStartDate, selectedEndDate)
    }

    fun setOnDateChangedListener(function : (startDate : Calendar, endDate : Calendar) -> Unit){
        dateChangedListener = function
    }

    /**
     * The ordinals matter: 0 is SINGLE and 1 is RANGE, both for the XML attribute and for the
     * picker_type argument.
     */
    enum class SelectionMode {
        SINGLE, RANGE
    }

    private fun initAttributes(attrs : AttributeSet){
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CalendarSelectView)

        val selectionModeId = typedArray.getInt(R.styleable.CalendarSelectView_selectionMode, 0)
        // The attribute value is used as an index into values(); an out-of-range value throws. A
        // missing attribute gives 0, which is SINGLE even though the field starts as RANGE.
        selectionMode = SelectionMode.values()[selectionModeId]

        maxRangeDays = typedArray.getInt(R.styleable.CalendarSelectView_maxRangeDays, 30)

        // The typed array is recycled once both values are read.
        typedArray.recycle()
    }
}
