/*
 * A single shared (Date, String) callback for the calendar picker's start selection; each
 * invocation is forwarded to onStartSelected, and the private constructor leaves instance as its
 * only object.
 */
package com.lanmenia.app.custom.calendar.view

import java.util.Date

internal class CalendarPickerOnStartSelectedListener private constructor() : Function2<Date, String, Unit> {

    companion object {
        val instance = CalendarPickerOnStartSelectedListener()
    }

    override fun invoke(monthDate: Date, monthName: String) = onStartSelected(monthDate, monthName)

    fun onStartSelected(monthDate: Date, monthName: String) { }
}
