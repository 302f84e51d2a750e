package com.lanmenia.app.ui.menu_car_map.domain.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One vehicle as the server lists it.
 */
class Detail(
    val id: String,
    @SerializedName("alerts_unread") val alertsUnread: Int,
    @SerializedName("group_ids") val groupIds: List<String> = emptyList(),
    val favorite: Boolean = false,
    val label: String? = null
) : Serializable
