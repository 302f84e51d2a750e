/*
 * show either draws the cached territories once, or starts a fetch whose callback calls show again
 * if the renderer is still shown. hide removes the polygons but keeps the cache, so a later show
 * redraws without a request. cancelRequests drops a pending fetch.
 */
package com.lanmenia.app.utils

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.android.SphericalUtil
import com.lanmenia.app.network.api.TerritoryService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.TerritoriesResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Draws the user's territories on a map: each circle as a clickable area tagged with its name. They
 * are fetched the first time they are shown.
 */
class TerritoryRenderer(
    private val token: String?,
    private val service: TerritoryService,
    private val fillColor: Int,
    private val strokeColor: Int
) {
    /**
     * The request in flight; while it is non-null a second fetch is blocked, and both callbacks
     * clear it.
     */
    private var call: Call<ApiResponse<TerritoriesResponse>>? = null
    private var territories: TerritoriesResponse? = null
    private val polygons = ArrayList<Polygon>()
    private var shown = false

    fun show(map: GoogleMap) {
        shown = true
        val loaded = territories ?: return fetch(map)
        // The polygons are already drawn, so a repeated show must not stack duplicates.
        if (polygons.isNotEmpty()) return
        loaded.territories.forEach { territory ->
            val center = LatLng(territory.lat, territory.lng)
            // A circle as 36 points, one every 10 degrees of heading from 0 to 350, each radius
            // metres from the centre.
            val outline = (0 until 360 step 10).map { SphericalUtil.computeOffset(center, territory.radius.toDouble(), it.toDouble()) }
            val options = PolygonOptions().addAll(outline).fillColor(fillColor).strokeColor(strokeColor).strokeWidth(2f).clickable(true)
            polygons.add(map.addPolygon(options).apply { tag = territory.name })
        }
    }

    fun hide() {
        shown = false
        polygons.forEach { it.remove() }
        polygons.clear()
    }

    fun cancelRequests() {
        call?.cancel()
        call = null
    }

    private fun fetch(map: GoogleMap) {
        if (call != null) return
        call = service.getTerritories(token).apply {
            enqueue(object : Callback<ApiResponse<TerritoriesResponse>> {
                override fun onResponse(c: Call<ApiResponse<TerritoriesResponse>>, response: Response<ApiResponse<TerritoriesResponse>>) {
                    call = null
                    territories = response.body()?.data
                    // hide may have run while the request was pending. A null body leaves the
                    // cache empty, so the next show fetches again.
                    if (shown && territories != null) show(map)
                }

                override fun onFailure(c: Call<ApiResponse<TerritoriesResponse>>, t: Throwable) {
                    // Clearing the call lets a later show retry.
                    call = null
                }
            })
        }
    }
}
