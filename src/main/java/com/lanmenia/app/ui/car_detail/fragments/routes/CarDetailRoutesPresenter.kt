/*
 * Keeps the current period in from and to, and loads nothing until mapReady hands it the map.
 * After that, each period change, and resume after a failure, calls load. load numbers the request
 * and sends getRoutes through the use case handler with the period in epoch seconds. show redraws
 * the map from scratch, keeps each stop's marker under its Route so a tapped list row can open
 * that stop's info window, and groups the routes into days for the list. destroy bumps the counter
 * and drops the map, so late answers are ignored.
 */
package com.lanmenia.app.ui.car_detail.fragments.routes

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.lanmenia.app.adapter.RoutesAdapter
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.Route
import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.RouteParent
import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.RoutesResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.utils.DateFormatter
import com.lanmenia.app.utils.DateUtil
import com.lanmenia.app.utils.MarkerIconGenerator
import draugiemgroup.mapon.R
import retrofit2.Retrofit
import java.util.Calendar
import java.util.Date

/**
 * The Routes tab's logic: loads the car's drives and stops of the period from the server, draws the
 * drives as lines and the stops as numbered markers, and lists them by day. A tap on the map
 * toggles full screen; a stop's info window shares its place.
 */
class CarDetailRoutesPresenter(
    private val view: CarDetailRoutesContractView,
    retrofit: Retrofit,
    private val detail: Detail,
    userId: Int,
    private val loginManager: LoginManager,
    private val useCaseHandler: UseCaseHandler,
    private val markerIconGenerator: MarkerIconGenerator,
    private val infoWindow: View,
    private val apiErrorHandler: ApiErrorHandler,
    private var from: Calendar,
    private var to: Calendar
) : CarDetailRoutesContractPresenter, GoogleMap.InfoWindowAdapter {

    private val carService = retrofit.create(CarService::class.java)
    private var map: GoogleMap? = null
    /**
     * This map is filled only by show and cleared before each redraw, so it matches the markers
     * now drawn.
     */
    private val stopMarkers = mutableMapOf<Route, Marker>()
    private var fullScreen = false
    /**
     * onError sets this flag and the next load clears it; resume reads it to decide whether to
     * retry.
     */
    private var failed = false

    /** Numbers the loads; an answer to an older one, or any after destroy, is dropped. */
    private var request = 0

    init {
        view.setPresenter(this)
    }

    /**
     * Previous and next just load the period the caller computed; the presenter does no date
     * arithmetic of its own.
     */
    override fun loadPrevious(from: Calendar, to: Calendar) = loadPeriod(from, to)

    override fun loadNext(from: Calendar, to: Calendar) = loadPeriod(from, to)

    /**
     * The period is stored before load because load and its use case read these fields. If the map
     * is not ready yet, the period is kept and loaded in mapReady.
     */
    override fun loadPeriod(from: Calendar, to: Calendar) {
        this.from = from
        this.to = to
        load()
    }

    override fun openCalendar() = view.showCalendar(from, to)

    override fun adapterListener(): RoutesAdapter.Listener = object : RoutesAdapter.Listener {
        override fun onRouteClick(route: Route) = showRoute(route)
    }

    override fun mapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.setInfoWindowAdapter(this)
        // Only markers tagged with a Route (the stops) open the share dialog. The label falls back
        // to nr when it is null.
        googleMap.setOnInfoWindowClickListener { marker ->
            (marker.tag as? Route)?.let { view.showShareLocationDialog(it.lat.toString(), it.lng.toString(), detail.label ?: detail.nr) }
        }
        googleMap.setOnMapClickListener {
            fullScreen = !fullScreen
            view.toggleFullScreen(fullScreen)
        }
        // The first load happens here because load returns early while map is null.
        load()
    }

    /** Coming back after a failed load tries again. */
    override fun resume() {
        if (failed) load()
    }

    override fun destroy() {
        // Incrementing the counter makes any answer still in flight stale, and the null map stops
        // later loads and draws.
        request++
        map = null
    }

    override fun getInfoWindow(marker: Marker): View? {
        // Only stop markers carry a Route tag. For the others, null from both adapter methods
        // leaves the map's default window.
        val stop = marker.tag as? Route ?: return null
        infoWindow.findViewById<TextView>(R.id.tvStopAddress).text = stop.address
        infoWindow.findViewById<TextView>(R.id.tvStopTime).text = "${hour(stop.start)} – ${hour(stop.end)}"
        return infoWindow
    }

    override fun getInfoContents(marker: Marker): View? = null

    private fun load() {
        if (map == null) return
        // The callbacks capture number and compare it with request when the answer arrives.
        val number = ++request
        failed = false
        view.setDateText(periodText())
        // The period never passes today, so next is offered only for a period that ends before it.
        view.enableRight(to.timeInMillis < dayStart(System.currentTimeMillis()))
        view.toggleLoader(true)
        val useCase = object : UseCase<Unit, ApiResponse<RoutesResponse>>() {
            override fun run(params: Unit): ApiResponse<RoutesResponse> =
                execute(carService.getRoutes(loginManager.getToken(), detail.id, from.timeInMillis / 1000, to.timeInMillis / 1000))
        }
        useCaseHandler.execute(useCase, Unit, object : UseCase.UseCaseCallback<ApiResponse<RoutesResponse>> {
            override fun onSuccess(response: ApiResponse<RoutesResponse>) {
                // Answers to an older request, or arriving after the view is gone, are dropped,
                // and the loader is left to the newer request.
                if (number != request || !view.isActive()) return
                view.toggleLoader(false)
                show(response.data.routes)
            }

            override fun onError(t: Throwable) {
                if (number != request || !view.isActive()) return
                view.toggleLoader(false)
                // This flag lets resume retry the load.
                failed = true
                apiErrorHandler.handleException(t)
            }
        })
    }

    private fun show(routes: List<Route>) {
        val googleMap = map ?: return
        // Clearing both the map and stopMarkers keeps the stored markers in step with what is
        // drawn.
        googleMap.clear()
        stopMarkers.clear()
        val bounds = LatLngBounds.builder()
        // Stops are numbered from 1 in response order, and drives take no number; route, stop,
        // route, stop gives markers 1 and 2.
        var stopNumber = 0
        for (route in routes) {
            val positions = route.positions()
            positions.forEach { bounds.include(it) }
            if (route.isStop()) {
                // positions[0] is the stop's single lat/lng point.
                val marker = googleMap.addMarker(MarkerOptions().position(positions[0]).title(route.address)
                        .icon(markerIconGenerator.createRouteMarkerIcon(++stopNumber)))
                marker.tag = route
                stopMarkers[route] = marker
            } else {
                googleMap.addPolyline(PolylineOptions().addAll(positions)
                        .color(view.passColor(R.color.route_line)).width(view.passDimension(R.dimen.route_line_width)))
            }
        }
        // Routes are grouped by the local midnight of each start, with seconds converted to
        // milliseconds first. groupBy keeps first-appearance order, so the days follow the
        // response order.
        view.setAdapterData(routes.groupBy { dayStart(it.start * 1000) }.map { (day, children) -> RouteParent(day, children) })
        if (routes.isEmpty()) {
            view.showToast(R.string.routes_none)
        } else {
            // The camera fits every point drawn, padded by dp_48. An empty answer leaves the
            // camera where it was.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), view.passDimensionPixelSize(R.dimen.dp_48)))
        }
    }

    /** A tapped row: the map shows that drive, or that stop with its info window. */
    private fun showRoute(route: Route) {
        val googleMap = map ?: return
        view.collapseBottomSheet()
        val positions = route.positions()
        if (route.isStop()) {
            // Zoom 15 centres on the stop. Its marker is looked up in stopMarkers, so a route
            // without a drawn marker opens no window.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(positions[0], 15f))
            stopMarkers[route]?.showInfoWindow()
        } else {
            val bounds = LatLngBounds.builder()
            positions.forEach { bounds.include(it) }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), view.passDimensionPixelSize(R.dimen.dp_48)))
        }
    }

    /** One date for whole days of one day, else both ends; hours when the period does not run from midnight to midnight. */
    private fun periodText(): String {
        val format = loginManager.dateTimeFormat()
        // Whole days means from starts at 00:00 and to ends at 23:59. So the 1st 00:00 to the 1st
        // 23:59 prints one date, and the 1st 00:00 to the 3rd 23:59 prints two dates. The 1st
        // 08:00 to the 1st 17:00 prints both dates with their hours.
        val wholeDays = from[Calendar.HOUR_OF_DAY] == 0 && from[Calendar.MINUTE] == 0 &&
                to[Calendar.HOUR_OF_DAY] == 23 && to[Calendar.MINUTE] == 59
        fun text(calendar: Calendar): String = DateFormatter.formatDate(calendar.time, format) +
                if (wholeDays) "" else " " + DateFormatter.formatHour(calendar.time, format)
        return if (wholeDays && DateUtil.isSameDay(from, to)) text(from) else "${text(from)} – ${text(to)}"
    }

    /**
     * The times arrive as epoch seconds and are converted to milliseconds for Date.
     */
    private fun hour(seconds: Long): String = DateFormatter.formatHour(Date(seconds * 1000), loginManager.dateTimeFormat())

    /**
     * Returns the local midnight, in milliseconds, of the day holding the given instant, in the
     * device's default time zone.
     */
    private fun dayStart(millis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
