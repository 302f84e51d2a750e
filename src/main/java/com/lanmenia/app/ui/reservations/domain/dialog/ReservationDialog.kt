/*
 * Shows a booking form's values for confirmation, reading them from the map by the same keys the
 * create form's child controllers use. Each of the three buttons hands the whole map back to the
 * listener unchanged, so Edit, View map and Create all work from the same data.
 */
package com.lanmenia.app.ui.reservations.domain.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DatesChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.TitleChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.VehiclesChildController
import draugiemgroup.mapon.R

/** The booking as the form gave it, to confirm: its title, dates and vehicle, with Edit, View map and Create. */
class ReservationDialog(context: Context, private val data: LinkedHashMap<String, String>, private val listener: Listener) : Dialog(context) {

    interface Listener {
        fun onEditClicked(data: LinkedHashMap<String, String>)
        fun onViewMapClicked(data: LinkedHashMap<String, String>)
        fun onCreateClicked(data: LinkedHashMap<String, String>)
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_reservation)
        // A missing key shows as empty text rather than "null".
        findViewById<TextView>(R.id.tvTitle).text = data[TitleChildController.tag].orEmpty()
        // The dates appear as "from - to" exactly as stored, with no reformatting.
        findViewById<TextView>(R.id.tvDates).text = "${data[DatesChildController.getFromKey()].orEmpty()} - ${data[DatesChildController.getToKey()].orEmpty()}"
        findViewById<TextView>(R.id.tvVehicle).text =
            "${data["${VehiclesChildController.tag}_nr"].orEmpty()} ${data["${VehiclesChildController.tag}_label"].orEmpty()}"
        button(R.id.bEdit) { listener.onEditClicked(data) }
        // The confirmation stays open behind the map, so the booking can still be created.
        findViewById<View>(R.id.bViewMap).setOnClickListener { listener.onViewMapClicked(data) }
        button(R.id.bCreate) { listener.onCreateClicked(data) }
    }

    /**
     * Edit and Create close the dialog first and only then call the listener.
     */
    private fun button(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener {
        dismiss()
        action()
    }
}
