package com.lanmenia.app.utils.map.vehicles

import com.google.android.gms.maps.model.LatLngBounds
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.utils.map.FilteringManager
import io.realm.Realm

/**
 * The group filter of the live map: a vehicle shows while any of its groups (the ungrouped group
 * for one in none) is enabled. Groups that are not stored count as enabled.
 */
class VehicleFilteringManager : FilteringManager<Detail>() {

    override fun filter(items: List<Detail>): List<Detail> {
        val realm = Realm.getDefaultInstance()
        val disabled = realm.where(CarGroup::class.java).equalTo("enabled", false).findAll().map { it.id }
        realm.close()
        return items.filter { detail -> detail.groupIds.ifEmpty { listOf(CarGroup.UNGROUPED_ID) }.any { it !in disabled } }
    }

    /** The bounds of the vehicles shown, or null when none is. */
    fun getBounds(): LatLngBounds? {
        if (shown.isEmpty()) return null
        val builder = LatLngBounds.builder()
        shown.forEach { builder.include(it.position) }
        return builder.build()
    }
}
