package com.lanmenia.app.ui.car_detail.fragments.routes.domain.models

/**
 * One day of the period in the routes list (day: its first millisecond); its drives and stops show
 * under it while it is expanded.
 */
class RouteParent(val day: Long, val children: kotlin.collections.List<Route>) {

    /** Metres driven that day. */
    fun distance(): Double = children.sumOf { it.distance }
}
