package com.lanmenia.app.ui.reports_routes.domain.model

/** The report's totals: distance in km, driving time in seconds, fuel in litres, vehicle count. */
class SummaryData(val distance: Double, val drivenTime: Int, val fuel: Double, val count: Int)
