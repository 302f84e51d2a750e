/*
 * Declares what the routes report code needs from its screen: strings and pixel sizes by resource
 * id, the period and vehicle pickers, opening a route's detail, and removing an observer of
 * vehicle data.
 */
package com.lanmenia.app.ui.reports_routes

import android.arch.lifecycle.Observer
import com.lanmenia.app.interfaces.MultiOptionResult
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.reports_routes.domain.model.ReportRoute
import com.lanmenia.app.ui.settings_notification.model.MultiOption
import java.util.Calendar

interface RoutesReportsContract {

    interface View {
        fun passString(stringRes: Int): String

        fun showDateDialog(startDate: Calendar, endDate: Calendar, resultInterface: SelectDatePeriodResult)

        /**
         * view is the tapped row, handed on together with the period, the vehicle and its route.
         */
        fun openDetail(start: Calendar, end: Calendar, detail: Detail, info: ReportRoute, view: android.view.View)

        /**
         * The selected options come back through vehiclesResult.
         */
        fun showVehiclesDialog(title: String, selectAllText: String, options: List<MultiOption>, vehiclesResult: MultiOptionResult)

        fun removeDataObserver(observer: Observer<CarDataWrapper>)

        fun passDimensionPixelSize(res: Int): Int
    }
}
