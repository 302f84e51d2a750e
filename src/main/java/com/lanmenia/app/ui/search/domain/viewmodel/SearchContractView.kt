package com.lanmenia.app.ui.search.domain.viewmodel

import android.support.annotation.StringRes
import com.lanmenia.app.base.BaseAdapterItem

/** The vehicle search screen as its view model drives it. */
interface SearchContractView {
    fun closeActivity()

    fun doLogout()

    fun resolveString(@StringRes stringRes: Int): String

    /** The counts of the tabs All, Driving, Standing and No data. */
    fun setTabTitles(counts: List<Int>)

    fun handleError(throwable: Throwable)

    fun setData(carList: List<BaseAdapterItem>)
}
