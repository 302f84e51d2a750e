package com.lanmenia.app.ui.reports_routes.domain.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One vehicle's routes in a report period: distances in km (distance is the CAN one where the
 * vehicle has it, else the GPS one), average fuel in l/100 km and its source ("can", "dut" or none),
 * times in seconds, and the drivers' names.
 */
class ReportRoute(
    @SerializedName("car_id") val carId: Int,
    @SerializedName("avg_fuel") val avgFuel: Double,
    @SerializedName("avg_fuel_source") val avgFuelSource: String,
    val distance: Double,
    @SerializedName("distance_can") val distanceCAN: Double,
    @SerializedName("distance_gps") val distanceGPS: Double,
    @SerializedName("time_driven") val timeDriven: Int,
    @SerializedName("time_stopped") val timeStopped: Int,
    val drivers: List<String>
) : Serializable
