/*
 * Returns the route list unchanged, so flatMapIterable emits each route in the list as its own
 * item.
 */
package com.lanmenia.app.ui.reports_routes.domain.viewmodel

import com.lanmenia.app.ui.reports_routes.domain.model.ReportRouteDetail

import io.reactivex.functions.Function

internal object ListPassthrough : Function<List<ReportRouteDetail>, List<ReportRouteDetail>> {

    override fun apply(it: List<ReportRouteDetail>): List<ReportRouteDetail> {
        return it
    }
}
