package com.lanmenia.app.ui.add_notification.model

import com.google.gson.annotations.SerializedName

/** What an alert of this kind needs besides its vehicles: the names of its fields ("speed", "duration"). */
class AlertInfo(
    @SerializedName("type_id") val typeId: String,
    val title: String,
    val fields: List<String>
)
