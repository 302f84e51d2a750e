package com.lanmenia.app.ui.car_detail.fragments.routes.domain.models

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

/**
 * One piece of a car's route history: a drive (type "route", along points, from startAddress to
 * endAddress) or a stop between two drives (type "stop", at lat/lng and address). Times are epoch
 * seconds, the distance is in metres.
 */
class Route(
    val type: String,
    val start: Long,
    val end: Long,
    val distance: Double,
    val driver: String?,
    @SerializedName("start_address") val startAddress: String?,
    @SerializedName("end_address") val endAddress: String?,
    val address: String?,
    val lat: Double,
    val lng: Double,
    val points: kotlin.collections.List<kotlin.collections.List<Double>>?
) {
    fun isStop(): Boolean = type == "stop"

    /** The stop's place, or the drive's line. */
    fun positions(): kotlin.collections.List<LatLng> =
        if (isStop()) listOf(LatLng(lat, lng)) else points.orEmpty().map { LatLng(it[0], it[1]) }
}
