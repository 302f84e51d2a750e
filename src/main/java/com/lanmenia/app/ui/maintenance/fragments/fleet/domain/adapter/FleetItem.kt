package com.lanmenia.app.ui.maintenance.fragments.fleet.domain.adapter

import android.content.Context
import com.lanmenia.app.ui.maintenance.fragments.fleet.domain.model.FleetCar
import com.lanmenia.app.ui.maintenance.list.MaintenanceRowItem

/** A vehicle row: its number and label; a tap reports the car id. */
class FleetItem(private val fleet: FleetCar, val query: String) : MaintenanceRowItem(fleet.carId) {

    override fun title(context: Context): CharSequence? = fleet.carNumber

    override fun subtitle(context: Context): CharSequence? = fleet.carLabel
}
