package com.lanmenia.app.ui.menu.menu_car_map.domain.model

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * A Bluetooth beacon as the server lists it: its marker stands at the centre of its area, whose
 * bounds are the corners the area reaches.
 */
class BeaconDetails(val beacon: Beacon) : ClusterItem {

    class Beacon(val id: String, val name: String, val location: Location?)

    class Location(val center: Point, val bounds: List<Point>)

    class Point(val lat: Double, val lng: Double)

    override fun getPosition(): LatLng = beacon.location?.center?.let { LatLng(it.lat, it.lng) } ?: LatLng(0.0, 0.0)

    override fun getTitle() = beacon.name

    override fun getSnippet(): String? = null
}
