/*
 * Rejects every PlaceholderItem, so routes without vehicle details never reach the adapter list,
 * while all other items pass.
 */
package com.lanmenia.app.ui.reports_routes.domain.viewmodel

import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.ui.reports_routes.domain.holders.PlaceholderItem

import io.reactivex.functions.Predicate

internal object PlaceholderExcludingFilter : Predicate<BaseAdapterItem> {

    override fun test(it: BaseAdapterItem): Boolean {
        return it !is PlaceholderItem
    }
}
