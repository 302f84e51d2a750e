/*
 * Passes only false values, so a stream reacts when the filter panel closes.
 */
package com.lanmenia.app.ui.reports_routes.domain.viewmodel

import io.reactivex.functions.Predicate

internal object InvertBooleanFilter : Predicate<Boolean> {

    override fun test(it: Boolean): Boolean {
        return !it
    }
}
