/*
 * Shows a bottom sheet for one vehicle id. newInstance stores the id in the arguments.
 * onCreateView looks that vehicle up in the app component's current map markers and fills the
 * title, the subtitle and the details button from it.
 */
package com.lanmenia.app.ui.map_vehicle_info

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.search.list.items.VehicleItem
import draugiemgroup.mapon.R

/** The sheet of the vehicle chosen on the live map: its number, name and state, and a way to its details. */
class MapVehicleInfoFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(vehicleId: Int) = MapVehicleInfoFragment().apply {
            arguments = Bundle().apply { putInt("vehicleId", vehicleId) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_map_info, container, false)
        val id = arguments?.getInt("vehicleId").toString()
        // If the markers are not loaded yet or no vehicle has this id, the sheet keeps the
        // layout's defaults and the button gets no click listener.
        App.getInstance().getAppComponent().getMapMarkers().value?.vehicles?.find { it.id == id }?.let { detail ->
            view.findViewById<TextView>(R.id.tvTitle).text = detail.nr
            view.findViewById<TextView>(R.id.tvSubtitle).text =
                listOfNotNull(detail.label, VehicleItem.stateText(inflater.context, detail.state)).joinToString(" · ")
            view.findViewById<View>(R.id.bDetails).setOnClickListener {
                VehicleItem.openDetails(inflater.context, detail)
                dismiss()
            }
        }
        return view
    }
}
