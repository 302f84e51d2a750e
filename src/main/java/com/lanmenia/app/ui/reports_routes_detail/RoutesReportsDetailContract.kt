/*
 * Declares what the stops detail screen offers its view model: opening a stop's location, and a
 * context.
 */
package com.lanmenia.app.ui.reports_routes_detail

import android.content.Context
import com.lanmenia.app.ui.reports_routes_detail.domain.model.RouteStopItemData

interface RoutesReportsDetailContract {

    interface View {
        fun openLocation(data: RouteStopItemData, container: android.view.View)

        fun passContext(): Context
    }
}
