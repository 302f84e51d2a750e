/*
 * Pairs the latest start and end calendars, in that order, so combineLatest emits one period
 * value.
 */
package com.lanmenia.app.ui.reports_routes.domain.viewmodel

import io.reactivex.functions.BiFunction

import java.util.Calendar

import kotlin.Pair

internal object CalendarPairZipper : BiFunction<Calendar, Calendar, Pair<Calendar, Calendar>> {

    override fun apply(t1: Calendar, t2: Calendar): Pair<Calendar, Calendar> {
        return Pair(t1, t2)
    }
}
