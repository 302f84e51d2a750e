package com.lanmenia.app.interfaces

import java.util.Calendar

/** The period chosen in a DatePeriodDialog; each flag tells whether that end was changed. */
interface SelectDatePeriodResult {
    fun onDatesSelected(start: Calendar, startChosen: Boolean, end: Calendar, endChosen: Boolean)
}
