package com.lanmenia.app.utils

import android.content.Context
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import io.realm.Realm

/** The vehicle lists by group, from the stored groups and the current vehicles. */
object CarDataListBuilder {

    /**
     * 1 when the vehicles are listed by the user's stored groups, 0 when there are none and they form
     * one list. The favourites group counts only when asked for.
     */
    fun getMode(withFavorites: Boolean): Int {
        val realm = Realm.getDefaultInstance()
        val groups = realm.where(CarGroup::class.java).findAll().filter { withFavorites || it.id != CarGroup.FAVS_ID }
        realm.close()
        return if (groups.isEmpty()) 0 else 1
    }

    /** The stored groups that hold any of the vehicles, in stored order; favourites only when asked for. */
    @Suppress("UNUSED_PARAMETER")
    fun build(cars: List<Detail>, context: Context, withFavorites: Boolean): List<CarGroup> {
        val data = CarDataWrapper(cars, null)
        val realm = Realm.getDefaultInstance()
        val groups = realm.where(CarGroup::class.java).findAll().filter {
            when (it.id) {
                CarGroup.UNGROUPED_ID -> CarGroupUtils.hasUngroupedCars(data)
                CarGroup.FAVS_ID -> withFavorites && CarGroupUtils.hasFavorites(data)
                else -> CarGroupUtils.hasCarsInGroup(it.id, data)
            }
        }
        realm.close()
        return groups
    }
}
