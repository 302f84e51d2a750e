package com.lanmenia.app.ui.reservations.domain.interfaces

/** Told when a day is picked in the strip of days; month is zero-based, as in Calendar. */
interface ReservationsDatesInterface {
    fun onDateSelected(year: Int, month: Int, day: Int)
}
