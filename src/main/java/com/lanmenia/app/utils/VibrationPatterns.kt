package com.lanmenia.app.utils

import draugiemgroup.mapon.R

/** The vibration patterns a user can choose for notifications, by id. */
object VibrationPatterns {

    private val titles = linkedMapOf(
        "short" to R.string.vibration_short,
        "long" to R.string.vibration_long,
        "double" to R.string.vibration_double
    )

    val ids: List<String> get() = titles.keys.toList()

    fun getTitleRes(id: String?): Int? = titles[id]

    /** The pattern's off/on times in ms for Notification.setVibrate; the short one for an unknown id. */
    fun getPattern(id: String?): LongArray = when (id) {
        "long" -> longArrayOf(0, 800)
        "double" -> longArrayOf(0, 200, 150, 200)
        else -> longArrayOf(0, 200)
    }
}
