package com.lanmenia.app.ui.menu_behaviour.fragments.map.model

import com.google.gson.annotations.SerializedName
import com.lanmenia.app.ui.behavior_detail.domain.model.Metric

/**
 * The driving of one vehicle or driver in a period: the routes (base), the events grouped by
 * metric (groups), and the event count of each metric (scoreBoard, empty without driving).
 */
class BehaviorEventsResponse(
    @SerializedName("score_board") val scoreBoard: List<Metric>?,
    val base: Base?,
    val groups: List<DataCategory>?
)

/** color is hex without '#'. */
class Base(val color: String, @SerializedName("base_events") val baseEvents: List<BaseEvent>?)

class BaseEvent(val coords: List<Coords>?)

/** The events of one metric (id is the metric's id). */
class DataCategory(val id: String, val color: String, val events: List<BehaviorEvent>?)

/** time is "yyyy-MM-dd HH:mm:ss"; one point is a place, more are a stretch of road. */
class BehaviorEvent(val id: String, val time: String, val coords: List<Coords>?)

class Coords(val lat: Double, val lng: Double)
