package com.lanmenia.app.ui.fuel.fragments.stops.domain.models

import com.google.gson.annotations.SerializedName

/**
 * One change of a vehicle's fuel level: a refill or a drain of amount litres at gmt (UTC,
 * yyyy-MM-dd HH:mm:ss), where it happened.
 */
class FuelChange(
    @SerializedName("car_id") val carId: String,
    @SerializedName("car_number") val carNumber: String?,
    val gmt: String,
    @SerializedName("refill") val isRefill: Boolean,
    val amount: Double,
    val lat: Double,
    val lng: Double
)
