package com.lanmenia.app.ui.add_notification.model

import com.google.gson.annotations.SerializedName

class AlertTypesResponse(val types: List<AlertType>)

/** A kind of alert, in a group of kinds (driving, vehicle, ...). */
class AlertType(
    val id: String,
    val title: String,
    @SerializedName("group_id") val groupId: String,
    @SerializedName("group_title") val groupTitle: String
)
