/*
 * Bottom sheet whose rows are VehicleItems built from the map markers held by the app component.
 * onCreateView keeps those near the tapped vehicle; onItemClick finds the tapped row's vehicle
 * again, hands it to CarMapFragment as a fragment result under vehicleDetail and closes the sheet.
 */
package com.lanmenia.app.ui.map_nearby_vehicle_list

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.maps.android.SphericalUtil
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.search.list.items.VehicleItem
import com.lanmenia.app.utils.extensions.setFragmentResult
import draugiemgroup.mapon.R

/**
 * The vehicles within 30 metres of the tapped one, which overlap on the map even at its closest
 * zoom; a tap shows that vehicle on the live map.
 */
class MapNearbyVehicleListFragment : BottomSheetDialogFragment(), BaseItemClickListener {

    companion object {
        fun newInstance(vehicleId: Int) = MapNearbyVehicleListFragment().apply {
            arguments = Bundle().apply { putInt("vehicleId", vehicleId) }
        }
    }

    /**
     * A getter, so each read sees the current markers; empty when they have no value.
     */
    private val vehicles get() = App.getInstance().getAppComponent().getMapMarkers().value?.vehicles.orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_map_list, container, false)
        view.findViewById<View>(R.id.searchInput).visibility = View.GONE
        val id = arguments?.getInt("vehicleId").toString()
        // Null if that vehicle is not among the markers, which leaves the list empty.
        val tapped = vehicles.find { it.id == id }
        val adapter = BaseItemAdapter(inflater.context, this)
        // The tapped vehicle is 0 metres from itself, so it is listed too; with others 12 m and 31
        // m away, it and the 12 m one are shown.
        tapped?.let { adapter.setItems(vehicles.filter { SphericalUtil.computeDistanceBetween(tapped.position, it.position) <= 30 }.map { VehicleItem(it) }) }
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            this.adapter = adapter
        }
        return view
    }

    override fun onItemClick(id: String) {
        // Looked up again at tap time; if the vehicle is gone, no result is sent but the sheet
        // still closes.
        vehicles.find { it.id == id }?.let {
            setFragmentResult("CarMapFragment", Bundle().apply { putSerializable("vehicleDetail", it) })
        }
        dismiss()
    }
}
