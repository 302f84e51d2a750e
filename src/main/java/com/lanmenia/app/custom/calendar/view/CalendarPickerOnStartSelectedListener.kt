package com.lanmenia.app.custom.calendar.view

import java.util.Date

/**
 * Shared stateless instance; the private constructor leaves instance as the only way to get one.
 */
internal class CalendarPickerOnStartSelectedListener private constructor() : Function2<Date, String, Unit> {

    companion object {
        val instance = CalendarPickerOnStartSelectedListener()
    }

    override fun invoke(p1: Date, p2: String) = onStartSelected(p1, p2)

    fun onStartSelected(monthDate: Date, monthName: String) { }
}
