/*
 * Gives the view model the screen's margins and pixel sizes, a date picker capped at a maximum
 * date, and a way to open an event's detail.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map

import android.app.DatePickerDialog
import java.util.Calendar

/** The behaviour map screen, as its view model reaches it. */
interface BehaviorMapContractView {
    fun passBottomMargin(): Int
    fun passTopMargin(): Int
    fun showDatesDialog(currentDate: Calendar, maxDate: Calendar, result: DatePickerDialog.OnDateSetListener)
    fun openEventDetail(title: String, id: String, eventId: String, type: String, startMillis: Long, endMillis: Long)
    fun passDimensionPixelSize(res: Int): Int
}
