/*
 * Shows a spinner of driver names and, when the form is saved, reports the selected driver's uid
 * under "driver_id". The drivers list keeps the same order as the spinner, so a spinner position
 * maps straight back to a driver.
 */
package com.lanmenia.app.ui.reservations_create.domain.child_controlers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.lanmenia.app.ui.menu_car_map.domain.model.DriverData
import draugiemgroup.mapon.R

/** The booking's driver: the booking's own when it is changed, else the signed-in user. */
class DriversChildController(ctx: Context, parent: ViewGroup, private val drivers: List<DriverData>, userId: String, initialID: String?) :
    BaseChildController() {

    private val view: View = LayoutInflater.from(ctx).inflate(R.layout.reservations_child_drivers, parent, false)
    private val spinner = view.findViewById<Spinner>(R.id.sDriver)

    init {
        val adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, drivers.map { it.name })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // A null or empty initialID counts as none, so a new booking preselects the signed-in
        // user.
        val wanted = if (initialID.isNullOrEmpty()) userId else initialID
        val position = drivers.indexOfFirst { it.uid == wanted }
        // When the wanted uid is not in the list, the spinner keeps its default selection.
        if (position >= 0) spinner.setSelection(position)
    }

    override fun getView(): View = view

    override fun getValue(): LinkedHashMap<String, String> {
        // With no selection, such as position -1 on an empty list, the map is empty and the
        // booking gets no driver key.
        val driver = drivers.getOrNull(spinner.selectedItemPosition) ?: return LinkedHashMap()
        return linkedMapOf(tag to driver.uid)
    }

    companion object {
        val tag = "driver_id"
    }
}
