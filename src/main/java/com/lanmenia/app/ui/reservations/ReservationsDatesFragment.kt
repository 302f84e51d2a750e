/*
 * Shows the days of one month as a horizontal scrolling strip and reports the day the user taps.
 * newInstance stores the selected and displayed timestamps as arguments. onViewCreated reads them
 * back, sets up the recycler and fills it with one ReservationDateItem per day of the displayed
 * month. Each item is flagged as selected, today or past, and the strip is scrolled so the
 * selected day is centered. A tap passes from clickListener through notifyListener to the
 * ReservationsDatesInterface given to setDatesInterface, as year, zero-based month and day.
 */
package com.lanmenia.app.ui.reservations

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.reservations.domain.model.ReservationDateItem
import com.lanmenia.app.ui.reservations.domain.interfaces.ReservationsDatesInterface
import com.lanmenia.app.utils.DateUtil
import com.lanmenia.app.utils.NumberUtils
import com.lanmenia.app.utils.ScreenUtils
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.fragment_reservations_dates.*
import logging.log.Logger
import java.util.ArrayList
import java.util.Calendar

class ReservationsDatesFragment : Fragment() {

    // Days are counted in the user's time zone, as the timestamps it is given are.
    private val zone = App.getInstance().getPrefs().getTimeZone()
    private val selectedDate = Calendar.getInstance(zone)
    private val displayDate = Calendar.getInstance(zone)
    /**
     * Holds the moment the fragment was constructed and is never refreshed, so the today and past
     * flags are judged against that instant.
     */
    private val today = Calendar.getInstance(zone)
    private var datesInterface: ReservationsDatesInterface? = null
    /**
     * Index of the selected day in the built list. It stays null when the selected date falls
     * outside the displayed month.
     */
    private var selectedDatePos: Int? = null
    private var calendarAdapter: BaseItemAdapter? = null
    private var layoutManager: LinearLayoutManager? = null

    // Offset that centers the selected date item on the screen
    private val scrollOffset: Int by lazy {
        val width = resources.getDimensionPixelSize(R.dimen.date_item_width)
        // For example, a 1080 px screen and a 60 px item give 540 - 30 = 510 px from the left
        // edge. It is lazy because resources are only reachable once the fragment is attached.
        ScreenUtils.getScreenWidth() / 2 - width / 2
    }

    val clickListener = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
            notifyListener(id)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reservations_dates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument reads as 0, the epoch instant.
        selectedDate.timeInMillis = arguments?.getLong("selectedDate") ?: 0L
        displayDate.timeInMillis = arguments?.getLong("displayDate") ?: 0L

        // Must run before populateRecycler, which reaches the adapter and layout manager through
        // safe calls and would do nothing while they are null.
        initCalendarRecycler()
        populateRecycler()
    }

    private fun createCalendarItems(): List<BaseAdapterItem> {
        val itemList = ArrayList<BaseAdapterItem>()
        val dateTracker = Calendar.getInstance(zone)
        dateTracker.timeInMillis = displayDate.timeInMillis
        val month = dateTracker.get(Calendar.MONTH)
        // Starting on day 1 and stepping one day until the month changes gives one item per day,
        // 28 to 31 in all, where index i is day i + 1.
        dateTracker.set(Calendar.DAY_OF_MONTH, 1)
        while (dateTracker.get(Calendar.MONTH) == month) {
            val day = dateTracker.get(Calendar.DAY_OF_MONTH)
            val dayShort = getDayShort(dateTracker.get(Calendar.DAY_OF_WEEK))
            val isSelected = DateUtil.isSameDay(dateTracker, selectedDate)
            val isToday = DateUtil.isSameDay(dateTracker, today)
            // Keeps displayDate's time of day rather than midnight, and isPast compares these full
            // timestamps; today itself is never past.
            val timestamp = dateTracker.timeInMillis
            val isPast = !isToday && today.timeInMillis > timestamp
            val dateItem = ReservationDateItem(day.toString(), dayShort, isSelected, isToday, isPast, timestamp)
            itemList.add(dateItem)
            // For example, a selected 15th gives position 14.
            if (isSelected) selectedDatePos = itemList.size - 1
            dateTracker.add(Calendar.DAY_OF_MONTH, 1)
        }

        return itemList
    }

    companion object {

        /**
         * The listener is not part of the arguments, so the host must call setDatesInterface
         * separately.
         */
        fun newInstance(selectedTimestamp: Long, displayTimestamp: Long): Fragment {
            val fragment =
                ReservationsDatesFragment()
            val args = Bundle()
            args.putLong("selectedDate", selectedTimestamp)
            args.putLong("displayDate", displayTimestamp)
            fragment.arguments = args
            return fragment
        }
    }

    private fun notifyListener(day: String) {
        // A day that doesn't parse gives 0 and is ignored
        val dayInt = NumberUtils.toInt(day)
        if (dayInt == 0) return
        // Year and month come from the displayed date, not the selected one. Calendar.MONTH is
        // zero-based, so March arrives as 2.
        val month = displayDate.get(Calendar.MONTH)
        val year = displayDate.get(Calendar.YEAR)
        Logger.log("onDateSelected $year $month $day")
        // If no listener has been set, the tap is only logged.
        datesInterface?.onDateSelected(year, month, dayInt)
    }

    private fun initCalendarRecycler() {
        val context = context
        // Without a context nothing is created, and later calls to the adapter and layout manager
        // are skipped.
        if (context != null) {
            calendarAdapter = BaseItemAdapter(context, clickListener)
            datesRecycler.setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            datesRecycler.layoutManager = layoutManager
            datesRecycler.adapter = calendarAdapter
        }
    }

    fun setDatesInterface(datesInterface: ReservationsDatesInterface) {
        this.datesInterface = datesInterface
    }


    private fun populateRecycler() {
        val items = createCalendarItems()
        calendarAdapter?.updateItems(items)
        selectedDatePos?.let { pos ->
            layoutManager?.scrollToPositionWithOffset(pos, scrollOffset)
        }
        // When the selection lies after the shown month, the strip is scrolled to its last day,
        // the end nearest the selection.
        if (selectedDatePos == null && displayDate.timeInMillis < selectedDate.timeInMillis) {
            datesRecycler.scrollToPosition(items.size - 1)
        }
    }


    private fun getDayShort(dayOfWeek: Int): Int {
        return when (dayOfWeek) {
            Calendar.MONDAY -> R.string.short_monday
            Calendar.TUESDAY -> R.string.short_tuesday
            Calendar.WEDNESDAY -> R.string.short_wednesday
            Calendar.THURSDAY -> R.string.short_thursday
            Calendar.FRIDAY -> R.string.short_friday
            Calendar.SATURDAY -> R.string.short_saturday
            Calendar.SUNDAY -> R.string.short_sunday
            else -> {
                R.string.short_sunday
            }
        }
    }

}
