package com.lanmenia.app.utils.map

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider
import java.net.URL

/** The live map's types: 0 is OpenStreetMap's tiles over an empty map, 1 to 4 are the map's own types. */
object TileOverlays {

    private const val MAP_TYPE_NONE = 0

    private val openStreetMap = object : UrlTileProvider(256, 256) {
        override fun getTileUrl(x: Int, y: Int, zoom: Int) = URL("https://tile.openstreetmap.org/$zoom/$x/$y.png")
    }

    /** Shows the type on the map in place of the previous overlay; returns the overlay it now shows, if any. */
    fun apply(map: GoogleMap, type: Int, previous: TileOverlay?): TileOverlay? {
        previous?.remove()
        if (type != 0) {
            map.mapType = type
            return null
        }
        map.mapType = MAP_TYPE_NONE
        return map.addTileOverlay(TileOverlayOptions().tileProvider(openStreetMap))
    }
}
