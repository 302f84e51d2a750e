package com.lanmenia.app.utils.map.vehicles

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.MarkerManager
import com.google.maps.android.clustering.ClusterManager
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.utils.map.MarkerRenderer

/** The vehicles of the live map, clustered by maps-utils; its marker collection hears their taps. */
class VehicleManager(context: Context, map: GoogleMap, markerManager: MarkerManager) :
    ClusterManager<Detail>(context, map, markerManager) {

    /**
     * The vehicle, when shown, has moved: its marker goes where it now is, and every item is placed
     * anew, so the next clustering sees it there.
     */
    fun updateItem(item: Detail) {
        val items = algorithm.items.toList()
        if (item !in items) return
        clearItems()
        addItems(items)
        (renderer as? MarkerRenderer)?.getMarker(item)?.position = item.position
    }
}
