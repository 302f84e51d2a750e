/*
 * The screen the territories presenter drives.
 */
package com.lanmenia.app.ui.settings_territories

import android.support.annotation.StringRes
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.ui.menu_car_map.domain.model.Territory

interface TerritoriesView {
    /**
     * Checked before each server answer is shown; false makes the presenter drop it.
     */
    fun isActive(): Boolean

    fun setPresenter(presenter: TerritoriesContractPresenter)

    fun setAdapterData(items: List<BaseAdapterItem>)

    fun openEditTerritory(item: Territory)

    fun removeTerritory(id: String)

    fun toggleLoader(show: Boolean)

    fun showToast(@StringRes stringRes: Int)
}
