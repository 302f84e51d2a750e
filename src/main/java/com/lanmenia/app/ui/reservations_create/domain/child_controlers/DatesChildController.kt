/*
 * Lets the user pick a reservation's start and end as a day from a date dialog plus a time of day
 * from two spinners. The choices are written straight into the startDate and endDate calendars
 * passed in. Spinner picks and dialog picks both refuse an end before the start: they undo the
 * change and show a toast. Accepted changes push true to datesObservable and refresh the
 * booking-duration text, and getValue reads the two calendars back as API strings. While the
 * lifecycle is started, each route emission shows or hides a map error banner.
 */
package com.lanmenia.app.ui.reservations_create.domain.child_controlers

import android.app.DatePickerDialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.support.v7.widget.AppCompatSpinner
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.lanmenia.app.ui.reservations_create.domain.model.DatesTimeData
import com.lanmenia.app.ui.reservations_create.domain.model.MapChildRouteInfo
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import logging.log.Logger
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

class DatesChildController(val ctx: Context,
                           val parent:ViewGroup,
                           val startDate:Calendar,
                           val endDate:Calendar,
                           val datesObservable: PublishSubject<Boolean>,
                           val tz:TimeZone,
                           val routeObservable: BehaviorSubject<MapChildRouteInfo>,
                           val lifecycle: Lifecycle
):BaseChildController(){
    /**
     * Map keys under which getValue stores the two formatted dates; only the getters are visible
     * outside.
     */
    companion object {
        fun getFromKey() = getFromKeyValue()
        fun getToKey() = getToKeyValue()

        private val fromKey = "from"
        private val toKey = "to"

        private fun getFromKeyValue() = fromKey
        private fun getToKeyValue() = toKey
    }

    override fun getView(): View {
        return view
    }

    /**
     * "from" comes before "to", formatted in tz.
     */
    override fun getValue(): LinkedHashMap<String, String> {
        val data = LinkedHashMap<String, String>()
        // Both values are written in tz, not the device zone, with seconds included.
        data[getFromKey()] = apiDateFormat.format(startDate.time)
        data[getToKey()] = apiDateFormat.format(endDate.time)
        return data
    }



    private val view: View = LayoutInflater.from(ctx).inflate(R.layout.reservations_child_dates, parent, false)

    /**
     * The API format and the day-label format both use tz. timeFormat keeps the device zone,
     * matching the default-zone calendar that createTimesData steps through.
     */
    private val apiDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = tz }
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).apply { timeZone = tz }
    /**
     * Spinner labels follow the device's 12/24-hour setting.
     */
    private val timePattern = if (DateFormat.is24HourFormat(ctx)) "HH:mm" else "hh:mm a"
    private val timeFormat = SimpleDateFormat(timePattern, Locale.US)

    /**
     * Builds one entry per quarter hour from 0 through 86400 seconds inclusive, 97 entries in all,
     * each pairing a label with its seconds since midnight. For example, index 41 holds 36900 s,
     * labelled 10:15 in 24-hour mode, and the last entry at 86400 s points at the following
     * midnight.
     */
    private fun createTimesData():List<DatesTimeData> {
        var offset = 0
        val timeStep = 60 * 15
//60 seconds * 60 minutes * 24 hours
        val maxSeconds = 60 * 60 * 24
        val list = ArrayList<DatesTimeData>()
        val startFromCal = Calendar.getInstance()
        setToStart(startFromCal)

        while (offset <= maxSeconds) {
            val startTime = timeFormat.format(startFromCal.time)
            list.add(DatesTimeData(startTime, offset))
            offset += timeStep
//adds 15 minutes
            startFromCal.timeInMillis += timeStep * 1000L
        }
        return list
    }

    /**
     * Last accepted spinner positions, restored when a new pick is refused.
     */
    private var prevStartPos:Int = 0
    private var prevEndPos:Int = 0
    /**
     * These stay false until each spinner's first selection callback. That first callback is taken
     * without the order check, the datesObservable emission or the booking-time update.
     */
    private var fromSelected = false
    private var toSelected = false

    /**
     * Built once on first use and shared, so a list index equals the spinner position in both
     * spinners and in the offset lookups.
     */
    private val timesDelegate = lazy { createTimesData() }
    private fun getTimesData(): List<DatesTimeData> {
        return timesDelegate.value
    }

    /**
     * Both spinners share one label list and the same listener; updateTimes tells them apart by
     * the firing spinner's id.
     */
    private fun initEndSpinner() {
        val endValues = ArrayList(getTimesData().map { it.text })

        var adapter = ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, endValues)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        view.findViewById<Spinner>(R.id.sToDate).apply {
            setAdapter(adapter)
            onItemSelectedListener = onItemSelected
        }

    }
    private fun initStartSpinner() {
        val startValues = getTimesData().map { it.text }

        var adapter = ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, startValues)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        view.findViewById<Spinner>(R.id.sFromDate).apply {
            setAdapter(adapter)
            onItemSelectedListener = onItemSelected
        }
    }

    /**
     * Tapping a day label opens the picker for that calendar. The spinners must have adapters
     * before updateViews selects positions in them.
     */
    private fun initViews() {
        (view.findViewById<TextView>(R.id.tvFromDate)).setOnClickListener {
            showDatePicker(startDate, true)
        }

        (view.findViewById<TextView>(R.id.tvToDate)).setOnClickListener {
            showDatePicker(endDate, false)
        }
        initStartSpinner()
        initEndSpinner()
    }

    /**
     * Shows end minus start in seconds; for example, 10:15 to 12:45 on the same day gives 9000
     * seconds.
     */
    private fun updateBookingTime() {
        val startSeconds  = startDate.timeInMillis / 1000
        val endSeconds  = endDate.timeInMillis / 1000
        val diffSeconds = endSeconds - startSeconds
        val timeStr = DateUtil.formatDurationShort(diffSeconds.toInt(), ctx)
        (view.findViewById<TextView>(R.id.tvBookingTime)).text = "${ctx.getString(R.string.reservation_create_date_booking_time)} $timeStr"
    }

    private fun updateDateFrom() {
        (view.findViewById<TextView>(R.id.tvFromDate)).apply {
            text = dateFormat.format(startDate.time)
        }
    }

    private fun updateDateTo() {
        (view.findViewById<TextView>(R.id.tvToDate)).apply {
            text = dateFormat.format(endDate.time)
        }
    }

    private fun updateSpinners() {
        setInitialPosition(endDate, (view.findViewById<AppCompatSpinner>(R.id.sToDate)))
        setInitialPosition(startDate, (view.findViewById<AppCompatSpinner>(R.id.sFromDate)))
        // Signals that the dates are set once both spinners have been positioned.
        datesObservable.onNext(true)

    }

    private fun updateViews() {
        updateDateFrom()
        updateDateTo()
        updateSpinners()
    }


    /**
     * Selects the first slot at or after the calendar's time of day, measured in tz on a copy so
     * the calendar passed in is left unchanged. For example, 10:07 gives 36420 s, so index 41
     * (36900 s, labelled 10:15) is chosen.
     */
    private fun setInitialPosition(startDate: Calendar, spinner: Spinner) {
        val date = Calendar.getInstance(tz)
        date.timeInMillis = startDate.timeInMillis
        val startOffset = (date.timeInMillis - setToStart(date).timeInMillis)/1000
        Logger.log("startOffset is $startOffset")

        val foundSelection = getTimesData().indices
                .firstOrNull { getTimesData()[it].seconds >= startOffset }
        if(foundSelection != null){
            spinner.setSelection(foundSelection)
        }
    }

//    Updates selected from && to dates
    private fun updateTimes(view: View?, position: Int) {
        // Here view is the spinner that fired, since the listener passes the parent AdapterView.
        // Without one there is no id to tell the spinners apart, so nothing changes.
        if(view == null)return
//        from date
        if(view.id == R.id.sFromDate){
            val prevSecond = startDate.timeInMillis
            // The start is moved to midnight of its own day and then the slot's seconds are added;
            // for example, position 41 gives midnight plus 36900 s, which is 10:15.
            setToStart(startDate)
            val newSecond = startDate.timeInMillis + getTimesData()[position].seconds * 1000
            // A start later than the end is refused only after the first callback. The old time is
            // restored and the spinner is moved back to the last accepted position.
            if(newSecond > endDate.timeInMillis && fromSelected) {
//                show message that could not be
                Toast.makeText(ctx, R.string.reservation_create_date_start_error, Toast.LENGTH_LONG).show()
                startDate.timeInMillis = prevSecond
                (view.findViewById<AppCompatSpinner>(R.id.sFromDate)).setSelection(prevStartPos)
            } else {
//                leave it
                startDate.timeInMillis = newSecond
                prevStartPos = position
                if(fromSelected) {
                    datesObservable.onNext(true)
                    updateBookingTime()
                }
                fromSelected = true
            }
        } else {
//            to date
            val prevSecond = endDate.timeInMillis
            // Mirrors the start branch: the end is rebuilt from midnight plus the slot, and an end
            // earlier than the start is refused once toSelected is set. An end equal to the start
            // is accepted.
            setToStart(endDate)
            val newSecond = endDate.timeInMillis + getTimesData()[position].seconds * 1000
            if(newSecond < startDate.timeInMillis && toSelected) {
//                show message that could not be
                Toast.makeText(ctx, R.string.reservation_create_date_end_error, Toast.LENGTH_LONG).show()
                endDate.timeInMillis = prevSecond
                (view.findViewById<AppCompatSpinner>(R.id.sToDate)).setSelection(prevEndPos)
            } else  {
//                leave it
                endDate.timeInMillis = newSecond
                prevEndPos = position
                if(toSelected) {
                    datesObservable.onNext(true)
                    updateBookingTime()
                }
                toSelected = true
            }
        }

    }

    /**
     * The banner is shown when the latest route reports it lacks enough time.
     */
    private fun updateError(show: Boolean) {
       (view.findViewById<LinearLayout>(R.id.llMapError)).visibility = if(show) View.VISIBLE else View.GONE
    }

    /**
     * The AdapterView is passed rather than the item view, because updateTimes needs the spinner's
     * id.
     */
    private val onItemSelected = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            updateTimes(parent, position)
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Holds the route subscription; it is cleared on stop and refilled on start.
     */
    private val disposable = CompositeDisposable()

    /** Hour, minute, second and millisecond are cleared. */
    private fun setToStart(startFromCal: Calendar): Calendar {
        // The fields are changed on the calendar itself, in that calendar's own zone, and the same
        // instance is returned.
        startFromCal.set(Calendar.HOUR_OF_DAY, 0)
        startFromCal.set(Calendar.MINUTE, 0)
        startFromCal.set(Calendar.SECOND, 0)
        startFromCal.set(Calendar.MILLISECOND, 0)
        return startFromCal
    }

    /**
     * Records which calendar the open dialog edits, because the shared onDateSet listener has no
     * other way to know.
     */
    private var settingStartDate = false
    private fun showDatePicker(calendar: Calendar, isSettingStart:Boolean) {
        settingStartDate = isSettingStart
        DatePickerDialog(
                ctx,
                onDateSet,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        ).apply {
            // Limits the day range so the start cannot pass the end and the end cannot precede the
            // start. Times of day are checked again in onDateSet.
            if(isSettingStart) {
                datePicker.maxDate = endDate.timeInMillis
            } else {
                datePicker.minDate = startDate.timeInMillis
            }
            setTitle("")
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            show()
        }
    }

    /**
     * Replaces year, month and day but keeps the time of day, so the spinners need no update; only
     * the edited day label is refreshed.
     */
    private val onDateSet = DatePickerDialog.OnDateSetListener {
                                                    _, year, month, dayOfMonth ->
        val dateToUpdate = if(settingStartDate) startDate else endDate
        val prevMillis = dateToUpdate.timeInMillis

        dateToUpdate.set(Calendar.YEAR, year)
        dateToUpdate.set(Calendar.MONTH, month)
        dateToUpdate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // On the same day the kept times of day can still put the end before the start: refused
        // as the spinners refuse it.
        if(endDate.before(startDate)) {
            val error = if(settingStartDate) R.string.reservation_create_date_start_error else R.string.reservation_create_date_end_error
            Toast.makeText(ctx, error, Toast.LENGTH_LONG).show()
            dateToUpdate.timeInMillis = prevMillis
            return@OnDateSetListener
        }
        if(settingStartDate) {
            updateDateFrom()
        } else {
            updateDateTo()
        }
        datesObservable.onNext(true)
        updateBookingTime()
    }

    /**
     * This block must come after every property above it, because Kotlin runs initialisers in
     * declaration order. If it were moved higher, onItemSelected, onDateSet or disposable would
     * still be null when used here.
     */
    init {
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() {
                // BehaviorSubject hands over its latest route at once, so the banner matches the
                // route as soon as the screen starts.
                disposable.add(routeObservable.subscribe { updateError(!it.hasEnoughTime) })
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                // clear, unlike dispose, leaves the container usable for the next ON_START.
                disposable.clear()
            }
        })

        // Views come first, then day labels and spinner positions, then an emission and the
        // booking time, so listeners see the initial dates.
        initViews()
        updateViews()
        datesObservable.onNext(true)
        updateBookingTime()
    }
}
