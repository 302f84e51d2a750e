/*
 * Draws one booking on a Google map: a marker for the vehicle's home, a numbered marker for each
 * stop, and the route line. The data comes either from the params map or, for an id other than -1,
 * from GetReservationRequest, and show always stores it in route. The map may become ready before
 * or after the data, so show returns early while no map is set, and onMapReady redraws the stored
 * route. The loader, title and titleRes subjects feed the screen.
 */
package com.lanmenia.app.ui.reservations_map.viewholder

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.support.v4.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reservations.domain.model.ReservationMapResponse
import com.lanmenia.app.ui.reservations.domain.usecase.GetReservationRequest
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DestinationsChildController
import com.lanmenia.app.utils.MarkerIconGenerator
import com.lanmenia.app.utils.PolylineDecoder
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import logging.log.Logger
import org.json.JSONArray

/**
 * The map of one booking: its route, its numbered stops and its vehicle's home. A booking with an id (not -1) is loaded
 * from the server and titled by its title; otherwise the params (polyline, home_lat, home_lng, destinations) are drawn.
 */
class ReservationMapViewModel(
    private val loginManager: LoginManager,
    private val service: ReservationService,
    private val id: Int,
    private val params: HashMap<String, String>,
    private val iconGenerator: MarkerIconGenerator,
    application: Application
) : AndroidViewModel(application), OnMapReadyCallback {

    /**
     * home is null when no position is known, stops keep the order of the numbered markers, and
     * polyline is the encoded line, which may be empty.
     */
    private class Route(val home: LatLng?, val stops: List<LatLng>, val polyline: String)

    /**
     * BehaviorSubjects replay their last value, so a screen that subscribes after loading still
     * gets the loader state and the title.
     */
    private val loader = BehaviorSubject.create<Boolean>()
    private val title = BehaviorSubject.create<String>()
    private val titleRes = BehaviorSubject.create<Int>()
    private var map: GoogleMap? = null
    private var route: Route? = null

    fun loaderVisible(): Observable<Boolean> = loader

    fun title(): Observable<String> = title

    fun titleRes(): Observable<Int> = titleRes

    /**
     * Nothing is drawn until this runs. Each call loads or draws again.
     */
    fun loadData() {
        if (id == -1) {
            titleRes.onNext(R.string.reservation_map_title)
            // The destinations are a JSON array of objects with lat and lng. A missing key gives
            // an empty array, while a malformed value throws JSONException here.
            val stops = JSONArray(params[DestinationsChildController.tag] ?: "[]").let { array ->
                (0 until array.length()).map { LatLng(array.getJSONObject(it).getDouble("lat"), array.getJSONObject(it).getDouble("lng")) }
            }
            val lat = params["home_lat"]?.toDoubleOrNull()
            val lng = params["home_lng"]?.toDoubleOrNull()
            // The home is drawn only when both coordinates parse as numbers.
            show(Route(if (lat != null && lng != null) LatLng(lat, lng) else null, stops, params["polyline"].orEmpty()))
            return
        }
        // Only the server path shows the loader, because the params path finishes at once.
        loader.onNext(true)
        UseCaseHandler.getInstance().execute(GetReservationRequest(service), GetReservationRequest.Params(loginManager.token, id),
            object : UseCase.UseCaseCallback<ApiResponse<ReservationMapResponse>> {
                override fun onSuccess(response: ApiResponse<ReservationMapResponse>) {
                    loader.onNext(false)
                    // A response without data hides the loader and draws nothing.
                    val reservation = response.data?.data ?: return
                    val home = response.data.homeObject
                    title.onNext(reservation.comments.orEmpty())
                    // A stop with a missing coordinate is placed at 0.0 on that axis instead of
                    // being dropped.
                    val stops = reservation.destinations.orEmpty().map { LatLng(it.lat ?: 0.0, it.lng ?: 0.0) }
                    val homePosition = if (home?.lat != null && home.lng != null) LatLng(home.lat, home.lng) else null
                    show(Route(homePosition, stops, reservation.route?.polyline.orEmpty()))
                }

                override fun onError(t: Throwable?) {
                    loader.onNext(false)
                    // An error only hides the loader and logs, so the map keeps whatever it
                    // showed.
                    Logger.log("booking $id not loaded: ${t?.message}")
                }
            })
    }

    override fun onMapReady(map: GoogleMap?) {
        this.map = map
        // Draws data that arrived before the map did.
        route?.let { show(it) }
    }

    /** Draws the route afresh, then fits the camera to all that is drawn. */
    private fun show(route: Route) {
        this.route = route
        val map = map ?: return
        // Clearing first removes the markers and line of any earlier draw, so show can run any
        // number of times.
        map.clear()
        val points = ArrayList<LatLng>()
        route.home?.let {
            map.addMarker(MarkerOptions().position(it).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_reservation_create_home)))
            points.add(it)
        }
        route.stops.forEachIndexed { index, stop ->
            map.addMarker(MarkerOptions().position(stop).icon(iconGenerator.createRouteMarkerIcon(index + 1)))
            points.add(stop)
        }
        val line = PolylineDecoder.decode(route.polyline)
        if (line.isNotEmpty()) {
            map.addPolyline(PolylineOptions().addAll(line).color(ContextCompat.getColor(getApplication(), R.color.polyline_blue)))
            points.addAll(line)
        }
        // With no points the camera stays put. A single point gets a fixed zoom of 15 instead of
        // bounds around it. Several points are fitted inside bounds with 20dp padding.
        when (points.size) {
            0 -> return
            1 -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], 15f))
            else -> {
                val bounds = LatLngBounds.builder()
                points.forEach { bounds.include(it) }
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), getApplication<Application>().resources.getDimensionPixelSize(R.dimen.dp_20)))
            }
        }
    }
}

/**
 * Makes the ReservationMapViewModel for a fixed id and params. Passing id -1 draws from params.
 */
class ReservationMapViewModelFactory(
    private val loginManager: LoginManager,
    private val service: ReservationService,
    private val id: Int,
    private val params: HashMap<String, String>,
    private val iconGenerator: MarkerIconGenerator,
    private val application: Application
) : ViewModelProvider.Factory {

    /**
     * Any requested class gets this view model, and the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ReservationMapViewModel(loginManager, service, id, params, iconGenerator, application) as T
}
