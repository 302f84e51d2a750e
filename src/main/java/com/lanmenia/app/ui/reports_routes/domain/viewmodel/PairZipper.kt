/*
 * Zips any two values into a Pair where only the fact of an emission matters, not its values.
 */
package com.lanmenia.app.ui.reports_routes.domain.viewmodel

import io.reactivex.functions.BiFunction

import kotlin.Pair

internal object PairZipper : BiFunction<Any, Any, Pair<Any, Any>> {

    override fun apply(t1: Any, t2: Any): Pair<Any, Any> {
        return Pair(t1, t2)
    }
}
