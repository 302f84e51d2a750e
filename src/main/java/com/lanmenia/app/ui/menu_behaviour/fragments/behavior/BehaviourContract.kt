/*
 * Groups the behaviour summary screen's view interface. Its view model calls it to get the search
 * data, dimensions and strings, to show the table and the period and filter dialogs, and to open a
 * driver's or vehicle's detail or an event. openEvent takes the type as text, while openDetail
 * takes it as a number.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.behavior

import com.lanmenia.app.dialogs.BehaviorChooseCarOrDriverDialog
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.ui.behavior_search.model.BehaviorSearchData
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import java.util.Calendar

interface BehaviourContract {

    /** The behaviour summary; type 0 is drivers, 1 vehicles. */
    interface View {
        fun passData(): BehaviorSearchData
        fun passDimensionPixelSize(res: Int): Int
        fun passString(res: Int): String?
        fun openEvent(id: Int, name: String, eventId: String, start: Long, end: Long, type: String)
        fun openDetail(id: Int, name: String, start: Long, end: Long, type: Int)
        fun showTable(data: BehaviourResponse, type: Int, start: Long, end: Long)
        fun showDatePeriodDialog(startCalendar: Calendar, endCalendar: Calendar, datesResult: SelectDatePeriodResult)
        fun showFilterDialog(carCount: Int, driverCount: Int, result: BehaviorChooseCarOrDriverDialog.ChooseCarOrDriverResult)
    }
}
