package com.lanmenia.app.ui.reservations.domain.table.model

/** One booking in a row: start and end are seconds from the day's start; type says own or other, past or future. */
class ReservationsCellViewData(val id: Int, val type: Int, val start: Int, val end: Int, val title: String?, val subtitle: String?) {

    object ReservationType {
        const val PAST = 0
        const val FUTURE = 1
        const val OTHER_PAST = 2
        const val OTHER_FUTURE = 3
    }
}
