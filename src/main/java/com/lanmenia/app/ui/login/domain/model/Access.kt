/*
 * Gson fills these flags from the sign-in and user answers; every parameter has a default, so
 * Kotlin adds a no-argument constructor and a flag missing from the JSON stays false.
 */
package com.lanmenia.app.ui.login.domain.model

import com.google.gson.annotations.SerializedName

/**
 * What the signed-in user may open; each flag gates a menu section.
 */
class Access(
    val online: Boolean = false,
    val maintenance: Boolean = false,
    @SerializedName("behavior_analysis") val behaviorAnalysis: Boolean = false,
    val messages: Boolean = false,
    @SerializedName("veh_group_settings") val vehGroupSettings: Boolean = false,
    val territories: Boolean = false,
    @SerializedName("alerts_settings") val alertsSettings: Boolean = false,
    val alerts: Boolean = false,
    val reports: Reports = Reports(),
    @SerializedName("fuel_summary") val fuelSummary: FuelSummary = FuelSummary(),
    val booking: Booking = Booking(),
    @SerializedName("route_history") val routeHistory: Boolean = false
) {
    /**
     * Nested objects mirror the JSON's nesting, so a missing object still yields all-false flags.
     */
    class Reports(val routes: Boolean = false)

    class FuelSummary(val summary: Boolean = false)

    class Booking(val calendar: Boolean = false, val edit: Boolean = false)
}
