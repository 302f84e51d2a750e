package com.lanmenia.app.utils

import draugiemgroup.mapon.R

/** The icons of the alert groups, by group id. */
object GroupIcons {

    private val icons = mapOf(
        "driving" to R.drawable.ic_alerts_driving,
        "vehicle" to R.drawable.ic_alerts_vehicle,
        "maintenance" to R.drawable.ic_alerts_technical
    )

    /** The group's icon, or 0 for a group without one. */
    fun getGroupIcon(groupId: String): Int = icons[groupId] ?: 0
}
