package com.lanmenia.app.ui.behavior_detail.domain.model

import com.google.gson.annotations.SerializedName

/** The behaviour of one driver (or vehicle, whose fullname is its number) in a period. */
class BehaviorDetailResponse(val fullname: String?, val phone: String?, val photo: String?, val behavior: Behavior?)

class Behavior(
    val overall: Overall?,
    @SerializedName("grade_history") val gradeHistory: List<GradeHistory>?,
    val period: Period?
)

/** How many drivers and vehicles were ranked in the period. */
class Overall(@SerializedName("driver_count") val driverCount: Int?, @SerializedName("vehicle_count") val vehicleCount: Int?)

/** The grade of one earlier period of the same length, titled by its first day. */
class GradeHistory(val title: String, val grade: String?, val value: Double)

/** A null grade means no driving in the period. */
class Period(
    val metrics: List<Metric>?,
    @SerializedName("driven_cars") val drivenCars: List<String>?,
    @SerializedName("driven_drivers") val drivenDrivers: List<String>?,
    val grade: String?,
    val value: Double?,
    val place: Int?,
    val performance: Performance?
)

class Performance(val distance: Double, val minutes: Int)
