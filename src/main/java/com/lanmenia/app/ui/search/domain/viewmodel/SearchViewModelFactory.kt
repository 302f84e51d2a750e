/*
 * Builds the SearchViewModel bound to the given view.
 */
package com.lanmenia.app.ui.search.domain.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

/** Makes the SearchViewModel of the screen. */
class SearchViewModelFactory(private val view: SearchContractView) : ViewModelProvider.Factory {

    /**
     * Any requested class gets a SearchViewModel, and the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchViewModel(view) as T
}
