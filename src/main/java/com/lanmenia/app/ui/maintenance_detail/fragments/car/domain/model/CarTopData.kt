package com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model

import java.util.TimeZone

/** What the top card of a vehicle's maintenance card shows; each pair is a label and its value. */
class CarTopData {
    var address: String? = null
    var carNumber: String? = null
    var state: String? = null
    var stateChange: String? = null
    var tz: TimeZone = TimeZone.getDefault()
    var lat: String? = null
    var lng: String? = null
    var title: String = ""
    var driverData: Pair<String?, String?> = Pair(null, null)
    var fuelData: Pair<String?, String?> = Pair(null, null)
}
