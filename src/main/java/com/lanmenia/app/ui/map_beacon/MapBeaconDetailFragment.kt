/*
 * Bottom sheet that looks the beacon up by id among the map markers held by the app component,
 * then shows its name and, when its location has bounds, the distance from its marker position to
 * the first bound point as the area radius, in whole metres.
 */
package com.lanmenia.app.ui.map_beacon

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.lanmenia.app.app.App
import draugiemgroup.mapon.R
import kotlin.math.roundToInt

/** The sheet of the beacon chosen on the live map: its name and the radius of its area. */
class MapBeaconDetailFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(beaconId: Int) = MapBeaconDetailFragment().apply {
            arguments = Bundle().apply { putInt("beaconId", beaconId) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_map_info, container, false)
        view.findViewById<View>(R.id.bDetails).visibility = View.GONE
        // Turned into text because beacon ids are compared as strings.
        val id = arguments?.getInt("beaconId").toString()
        // With no markers or no matching beacon, the layout's own texts stay.
        App.getInstance().getAppComponent().getMapMarkers().value?.beacons?.find { it.beacon.id == id }?.let {
            view.findViewById<TextView>(R.id.tvTitle).text = it.beacon.name
            it.beacon.location?.bounds?.firstOrNull()?.let { edge ->
                val radius = SphericalUtil.computeDistanceBetween(it.position, LatLng(edge.lat, edge.lng))
                // computeDistanceBetween gives metres; for example 149.6 rounds to 150.
                view.findViewById<TextView>(R.id.tvSubtitle).text = getString(R.string.beacon_area, radius.roundToInt())
            }
        }
        return view
    }
}
