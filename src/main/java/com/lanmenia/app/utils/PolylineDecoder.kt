package com.lanmenia.app.utils

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil

object PolylineDecoder {

    /** The points of a route in Google's encoded polyline format; none for a blank one. */
    fun decode(encoded: String): ArrayList<LatLng> = ArrayList(PolyUtil.decode(encoded))
}
