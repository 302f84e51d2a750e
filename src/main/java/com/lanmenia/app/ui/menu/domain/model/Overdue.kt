package com.lanmenia.app.ui.menu.domain.model

import com.google.gson.annotations.SerializedName

/** Overdue maintenance: licences and service reminders past their due date. */
class Overdue(
    val licences: Int?,
    @SerializedName("service_reminders") val serviceReminders: Int?
)
