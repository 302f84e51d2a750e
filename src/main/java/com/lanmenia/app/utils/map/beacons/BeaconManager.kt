package com.lanmenia.app.utils.map.beacons

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.MarkerManager
import com.google.maps.android.clustering.ClusterManager
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails

/** The beacons of the live map, clustered by maps-utils; its marker collection hears their taps. */
class BeaconManager(context: Context, map: GoogleMap, markerManager: MarkerManager) :
    ClusterManager<BeaconDetails>(context, map, markerManager)
