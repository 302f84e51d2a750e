/*
 * Lists the vehicles as radio buttons in up to two headed sections and tracks the picked one.
 * selectedID remembers the pick across update calls, so fresh lists keep the same choice. Each
 * pick, including none, pushes the home object's id and position to homeObservable for the other
 * rows. getValue turns the picked vehicle into the reservation_unit_id fields of the booking.
 */
package com.lanmenia.app.ui.reservations_create.domain.child_controlers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.ui.reservations_create.domain.model.ReservationVehicle
import draugiemgroup.mapon.R
import io.reactivex.subjects.BehaviorSubject

/**
 * The vehicle to book: those free in the period first, then the others. Picking one publishes its home object
 * (id and position) on homeObservable; no vehicle is published as -1.
 */
class VehiclesChildController(
    private val ctx: Context,
    parent: ViewGroup,
    recommended: List<ReservationVehicle>,
    other: List<ReservationVehicle>,
    private var selectedID: Int,
    private val homeObservable: BehaviorSubject<Pair<Int, LatLng>>
) : BaseChildController() {

    private val view: View = LayoutInflater.from(ctx).inflate(R.layout.reservations_child_vehicles, parent, false)
    private val group = view.findViewById<RadioGroup>(R.id.rgVehicles)
    /**
     * This is the vehicle whose fields getValue sends. It is null while the current lists do not
     * hold selectedID.
     */
    private var selected: ReservationVehicle? = null

    init {
        update(recommended, other)
    }

    /** Shows new lists; the picked vehicle stays picked while it is in them, and is picked once they hold it. */
    fun update(recommended: List<ReservationVehicle>, other: List<ReservationVehicle>) {
        // The listener is detached first, so building the buttons, which may check one, does not
        // call select. The pick is then published once, below.
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        addGroup(R.string.reservation_create_vehicles_recommended, recommended)
        addGroup(R.string.reservation_create_vehicles_other, other)
        // Example: with selectedID 7 and vehicle 7 only among the others, vehicle 7 is still
        // picked. If neither list holds 7, select(null) publishes -1, but selectedID stays 7 for a
        // later update.
        select((recommended + other).firstOrNull { it.id == selectedID })
        group.setOnCheckedChangeListener { radioGroup, checkedId ->
            select(radioGroup.findViewById<View>(checkedId)?.tag as? ReservationVehicle)
        }
    }

    private fun addGroup(title: Int, vehicles: List<ReservationVehicle>) {
        if (vehicles.isEmpty()) return
        group.addView(TextView(ctx).apply { setText(title) })
        vehicles.forEach { vehicle ->
            group.addView(RadioButton(ctx).apply {
                id = View.generateViewId()
                tag = vehicle
                text = "${vehicle.number.orEmpty()} ${vehicle.label.orEmpty()}"
                isChecked = vehicle.id == selectedID
            })
        }
    }

    private fun select(vehicle: ReservationVehicle?) {
        selected = vehicle
        // A null pick keeps the old selectedID, so that vehicle is picked again if a later list
        // holds it.
        vehicle?.let { selectedID = it.id }
        val home = vehicle?.home
        // With no vehicle or no home the pair is (-1, 0.0/0.0). A home without coordinates sends
        // its id at 0,0.
        homeObservable.onNext(Pair(home?.id ?: -1, LatLng(home?.lat ?: 0.0, home?.lng ?: 0.0)))
    }

    override fun getView(): View = view

    override fun getValue(): LinkedHashMap<String, String> {
        val vehicle = selected ?: return LinkedHashMap()
        return linkedMapOf(
            tag to vehicle.id.toString(),
            "${tag}_nr" to vehicle.number.orEmpty(),
            "${tag}_label" to vehicle.label.orEmpty(),
            "${tag}_thumb" to vehicle.thumb.orEmpty(),
            "${tag}_icon" to vehicle.icon.orEmpty(),
            "${tag}_home" to (vehicle.home?.id?.toString() ?: "")
        )
    }

    companion object {
        val tag = "reservation_unit_id"
    }
}
