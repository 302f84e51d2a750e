/*
 * Defines an AppUpdaterResult subtype that carries one permsChanged flag.
 */
package com.lanmenia.app.ui.car_detail.domain.model

/**
 * A plain class, not a data class, so instances compare by reference.
 */
class AppUpdaterUserResult(
    val permsChanged: Boolean,
) : AppUpdaterResult()
