package com.lanmenia.app.ui.reports_routes_detail.domain.model

/** A place where the vehicle stood: from start until end ("yyyy-MM-dd HH:mm:ss"), duration in seconds. */
class RouteStopItemData(
    val id: String,
    val lat: Double,
    val lng: Double,
    val address: String,
    val start: String,
    val end: String,
    val duration: Int
)

