/*
 * Extends maps-utils' default cluster renderer: beacon markers get their look before they are
 * added, and clustering follows the library's own rule unless grouping is off.
 */
package com.lanmenia.app.utils.map.beacons

import android.content.Context
import android.support.v4.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails
import com.lanmenia.app.utils.MarkerIconGenerator
import draugiemgroup.mapon.R

/** Beacon markers: a round mark titled with the beacon's name; clustered only while icon grouping is on. */
class BeaconRenderer(
    context: Context,
    map: GoogleMap,
    manager: BeaconManager,
    private val loginManager: LoginManager
) : DefaultClusterRenderer<BeaconDetails>(context, map, manager) {

    /**
     * Built on first use and reused by every beacon marker, so the bitmap is generated once.
     */
    private val icon by lazy { MarkerIconGenerator(context).createCircleIcon(ContextCompat.getColor(context, R.color.beacon_area_stroke)) }

    override fun onBeforeClusterItemRendered(item: BeaconDetails, markerOptions: MarkerOptions) {
        markerOptions.icon(icon).title(item.beacon.name)
    }

    /**
     * With grouping off, every cluster draws as separate markers; with it on, the library decides
     * by cluster size.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<BeaconDetails>) =
        loginManager.isGroupingEnabled() && super.shouldRenderAsCluster(cluster)
}
