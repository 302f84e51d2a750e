/*
 * Declares what the behaviour-detail view offers: string and dimension lookups, the period picker
 * dialog, and opening one metric's events with the subject's id, type and time range.
 */
package com.lanmenia.app.ui.behavior_detail

import com.lanmenia.app.interfaces.SelectDatePeriodResult
import java.util.Calendar

interface BehaviorDetailContract {

    /** The behaviour of one driver or vehicle. */
    interface View {
        fun passString(stringRes: Int): String
        fun passDimensionPixelSize(resId: Int): Int
        fun showDatePeriodDialog(startCalendar: Calendar, endCalendar: Calendar, datesResult: SelectDatePeriodResult)
        fun openEventDetail(title: String, id: String, eventId: String, type: String, startDate: Long, endDate: Long)
    }
}
