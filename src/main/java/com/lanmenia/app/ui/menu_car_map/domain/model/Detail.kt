package com.lanmenia.app.ui.menu_car_map.domain.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One vehicle as the server lists it. The marker shows carShortcut, or nr when it has none; state
 * picks the marker colour, and direction (whole degrees) turns its arrow while driving. The vehicle
 * detail shows its label, favourite star, and its current address, speed (km/h) and driver.
 */
class Detail(
    val id: String,
    @SerializedName("alerts_unread") val alertsUnread: Int,
    @SerializedName("number") val nr: String,
    val state: String,
    val direction: String,
    @SerializedName("car_shortcut") val carShortcut: String?,
    @SerializedName("private") val isPrivate: Boolean,
    @SerializedName("group_ids") val groupIds: List<String> = emptyList(),
    var favorite: Boolean = false,
    val label: String? = null,
    val address: String? = null,
    val speed: Int? = null,
    val driver: String? = null,
    val icon: String? = null
) : Serializable {
    /** "number (label)", as the behaviour screens name a vehicle. */
    val displayName: String get() = "$nr ($label)"
}
