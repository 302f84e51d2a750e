/*
 * Sorts FuelChange items by descending gmt, casting both arguments, so any other element type
 * throws ClassCastException.
 */
package com.lanmenia.app.ui.menu_fuel.viewmodel

import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelChange

import java.util.Comparator

class FuelChangeGmtComparator<T> :
    Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        o1 as FuelChange
        o2 as FuelChange
        return compareValues(o2.gmt, o1.gmt)
    }
}
