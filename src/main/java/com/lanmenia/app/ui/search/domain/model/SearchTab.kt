package com.lanmenia.app.ui.search.domain.model

/** A tab of the vehicle search: its title, its analytics name and the filter it picks (SearchViewModel). */
class SearchTab(val title: String, val analyticsKey: String, val filter: Int)
