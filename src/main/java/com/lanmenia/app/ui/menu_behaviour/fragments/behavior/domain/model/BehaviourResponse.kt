package com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model

import com.google.gson.annotations.SerializedName
import com.lanmenia.app.ui.behavior_detail.domain.model.Metric
import java.io.Serializable

/**
 * The behaviour ranking of a period: the best, the worst and the company as a whole, and every
 * driver (driversData) or vehicle (carData) with a score, best first. An empty period has no best.
 */
class BehaviourResponse(
    val best: BehaviorEntity?,
    val worst: BehaviorEntity?,
    val company: BehaviorEntity?,
    @SerializedName("drivers") val driversData: List<BehaviorEntity>?,
    @SerializedName("cars") val carData: List<BehaviorEntity>?
) : Serializable

/** One driver or vehicle of a period: its grade (A to E), score (0 to 100), place, distance and events per metric. */
class BehaviorEntity(
    val id: String,
    val name: String,
    val grade: String?,
    val value: Double?,
    val place: Int,
    val distance: Double,
    val metrics: List<Metric>?
) : Serializable
