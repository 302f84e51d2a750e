/*
 * Draws map markers for Detail items through the clustering library, using icons from the two
 * generators instead of the default ones. Icons are set both before a marker is first shown and
 * again when an existing marker is re-rendered. The renderer makes itself the map's camera-idle
 * listener, so the latest zoom it stores is what shouldRenderAsCluster checks together with the
 * login setting.
 */
package com.lanmenia.app.utils.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.utils.ClusterIconGenerator
import com.lanmenia.app.utils.MarkerIconGenerator
import timber.log.Timber

class MarkerRenderer constructor(
    val context: Context,
    private val map: GoogleMap,
    clusterManager: ClusterManager<Detail>,
    private val loginManager: LoginManager,
) :
    DefaultClusterRenderer<Detail>(context, map, clusterManager),
    GoogleMap.OnCameraIdleListener {

    /**
     * Starts at 0, so before the first camera-idle event every multi-item cluster counts as zoomed
     * out.
     */
    private var zoomLevel = 0f

    private val iconGenerator by lazy { MarkerIconGenerator(context) }
    private val clusterIconGenerator by lazy { ClusterIconGenerator(context) }

    init {
        // This replaces any camera-idle listener already set on the map.
        map.setOnCameraIdleListener(this)
    }

    override fun onBeforeClusterItemRendered(item: Detail, markerOptions: MarkerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions)
        markerOptions.icon(iconGenerator.createCarMarkerIcon(item))
    }

    override fun onBeforeClusterRendered(cluster: Cluster<Detail>, markerOptions: MarkerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions)
        markerOptions.icon(clusterIconGenerator.createIcon(cluster.items.toList()))
    }

    override fun onClusterRendered(cluster: Cluster<Detail>, marker: Marker) {
        try {
            super.onClusterRendered(cluster, marker)
            // Reapplied because a reused marker would keep its earlier icon; an
            // IllegalArgumentException from this step is only logged.
            marker.icon = clusterIconGenerator.createIcon(
                cluster.items.toList(),
            )
        } catch (e: IllegalArgumentException) {
            Timber.e(e)
        }
    }

    override fun onClusterItemRendered(item: Detail, marker: Marker) {
        super.onClusterItemRendered(item, marker)
        try {
            // Only markers still mapped to an item get the new icon.
            if (getClusterItem(marker) != null) {
                marker.icon = iconGenerator.createCarMarkerIcon(item)
            }
        } catch (e: IllegalArgumentException) {
            Timber.e(e)
        }
    }

    // Remembers the zoom used to decide whether items are drawn as clusters
    override fun onCameraIdle() {
        zoomLevel = map.cameraPosition.zoom
    }

    /**
     * For example, a cluster of 3 at zoom 13 is grouped, but at zoom 13.5 it is drawn as three
     * markers.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<Detail>) =
        cluster.size > 1 && zoomLevel <= 13 && loginManager.isGroupingEnabled()
}
