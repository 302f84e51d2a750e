/*
 * Pairs a report route with its detail, which may be null.
 */
package com.lanmenia.app.ui.reports_routes.domain.model

import com.lanmenia.app.ui.menu_car_map.domain.model.Detail

class ReportRouteDetail(
    val reportRoute: ReportRoute,
    val detail: Detail?
)
