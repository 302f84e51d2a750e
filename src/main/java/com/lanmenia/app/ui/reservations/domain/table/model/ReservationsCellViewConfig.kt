package com.lanmenia.app.ui.reservations.domain.table.model

import java.util.TimeZone

/** How a row's day is drawn: its mode, now and the day's start (epoch seconds), in the user's language and zone. */
class ReservationsCellViewConfig(val mode: ConfigMode, val now: Long, val dayStart: Long, val language: String, val timeZone: TimeZone) {

    /** RESERVATIONS: a bookable vehicle; DEFAULT: the title row; MAINTENANCE: a vehicle that can't be booked. */
    enum class ConfigMode { DEFAULT, RESERVATIONS, MAINTENANCE }
}
