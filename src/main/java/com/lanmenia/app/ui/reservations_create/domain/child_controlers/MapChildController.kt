/*
 * Shows a reservation's home, numbered address stops and route on an embedded Google map, and
 * redraws them from three BehaviorSubjects. The subscriptions live only between lifecycle ON_START
 * and ON_STOP. The map arrives later through onMapReady, which replays the current home and route
 * values. The home drives everything else: address markers and the route polyline are drawn only
 * while a home other than -1 is set, and each home or route change moves the camera to frame the
 * home marker and the polyline points. Tapping the overlay packs the drawn positions, the route
 * string and the reservation id into string params for ReservationMapActivity.
 */
package com.lanmenia.app.ui.reservations_create.domain.child_controlers

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.lanmenia.app.ViewIds
import com.lanmenia.app.ui.reservations_create.domain.model.MapChildRouteInfo
import com.lanmenia.app.ui.reservations_create.domain.model.SelectedAddress
import com.lanmenia.app.ui.reservations_map.ReservationMapActivity
import com.lanmenia.app.utils.DateUtil
import com.lanmenia.app.utils.MarkerIconGenerator
import com.lanmenia.app.utils.PolylineDecoder
import draugiemgroup.mapon.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import org.json.JSONArray
import org.json.JSONObject

class MapChildController(
    ctx: Context,
    parent: ViewGroup,
    fragmentManager: FragmentManager,
    scrollView: ScrollView,
    val homeObservable: BehaviorSubject<Pair<Int, LatLng>>,
    val addressObservable: BehaviorSubject<MutableList<SelectedAddress>>,
    val routeObservable: BehaviorSubject<MapChildRouteInfo>,
    private val markerIconGenerator: MarkerIconGenerator,
    private val lifecycle: Lifecycle,
    private val reservationID: String?
) : BaseChildController(), OnMapReadyCallback {

    private val context: Context
    private val parent: ViewGroup
    private val rootView: View
    /**
     * Stays null until onMapReady, and every drawing path skips its map calls while it is null.
     */
    private var googleMap: GoogleMap? = null
    private val homeMarkerIcon: BitmapDescriptor
    /**
     * Pixel padding around the area framed by newLatLngBounds in animateToMapBounds.
     */
    private val boundsMargin: Int
    private var routePolyline: Polyline? = null
    private var homeMarker: Marker? = null
    private val disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Holds the address markers currently drawn, in list order. openMap reads positions from
     * these, and updateHome compares their count with the address list to decide whether to
     * redraw.
     */
    private val addressMarkers = ArrayList<Marker>()
    private val animateCallback = CameraAnimationCallback()

    init {
        this.context = ctx
        this.parent = parent

        this.rootView = LayoutInflater.from(context).inflate(
            R.layout.reservations_child_map,
            parent,
            false
        )

        (fragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(this)

        homeMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_reservation_create_home)

        boundsMargin = context.resources.getDimensionPixelSize(R.dimen.dp24)

        // A BehaviorSubject replays its latest value to each new subscriber, so every ON_START
        // redraws the current state. clear() in ON_STOP disposes the subscriptions but leaves the
        // CompositeDisposable usable for the next start.
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() {
                disposable.add(
                    homeObservable
                        .subscribe {
                            updateHome(it)
                        }
                )
                disposable.add(
                    addressObservable
                        .subscribe {
                            drawAddressMarkers(it)
                        }
                )
                disposable.add(
                    routeObservable
                        .subscribe {
                            updateRouteInfo(it)
                        }
                )
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                disposable.clear()
            }
        })

        // The click view overlays the map, so a tap on the map opens the full-screen map.
        rootView.findViewById<FrameLayout>(ViewIds.clickView).setOnClickListener {
            openMap()
        }
    }

    override fun getView(): View {
        return rootView
    }

    override fun getValue(): LinkedHashMap<String, String> {
        // Returns an empty map, so this child contributes no form values.
        return LinkedHashMap<String, String>()
    }

    /**
     * Until this runs, googleMap is null and home, address and route updates draw nothing, so the
     * values that came before it are drawn here.
     */
    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        homeObservable.value?.let { updateHome(it) }
        routeObservable.value?.let { updateRouteInfo(it) }
    }

    private fun updateHome(value: Pair<Int, LatLng>?) {
        // The old marker is removed first, so a null value removes it and then returns without
        // touching the other drawings.
        homeMarker?.remove()

        val position = value ?: return

        if (position.first != -1) {
            val gm = googleMap
            // Before the map is ready there is no marker; onMapReady calls this again to place it.
            homeMarker = if (gm == null) {
                null
            } else {
                val markerOptions = MarkerOptions()
                markerOptions.position(position.second)
                markerOptions.icon(homeMarkerIcon)
                gm.addMarker(markerOptions)
            }

            // The framing uses only the home marker and the polyline, so it does not depend on the
            // address redraw below.
            animateToMapBounds()

            val list = if (addressObservable.hasValue()) {
                addressObservable.value!!
            } else {
                ArrayList()
            }

            // Redraws only when the counts differ. For example, if three addresses arrived while
            // no home was set, none were drawn, so 3 != 0 and they are drawn now.
            if (list.size != addressMarkers.size) {
                drawAddressMarkers(list)
            }
        } else {
            // -1 means no home is selected, so everything is removed from the map
            googleMap?.clear()
            // googleMap.clear() already took the markers off the map, so only the references are
            // dropped here. If the map is not ready, nothing is drawn yet.
            addressMarkers.clear()
            routePolyline = null
            homeMarker = null
        }
    }

    private fun drawAddressMarkers(addresses: List<SelectedAddress>?) {
        addressMarkers.forEach {
            it.remove()
        }

        addressMarkers.clear()

        if (addresses == null) {
            return
        }

        if (!hasHome()) {
            return
        }

        // Icons are numbered from 1, so the first address gets icon 1.
        addresses.forEachIndexed { index, address ->
            val gm = googleMap
            if (gm != null) {
                val markerOptions = MarkerOptions()
                markerOptions.position(LatLng(address.lat, address.lng))
                markerOptions.icon(markerIconGenerator.createRouteMarkerIcon(index + 1))
                val marker = gm.addMarker(markerOptions)
                if (marker != null) {
                    addressMarkers.add(marker)
                }
            }
        }
    }

    private fun updateRouteInfo(routeInfo: MapChildRouteInfo?) {
        routePolyline?.remove()
        // Resetting to null keeps a stale polyline out of animateToMapBounds when this returns
        // early.
        routePolyline = null

        if (routeInfo == null) {
            return
        }

        if (!hasHome()) {
            return
        }

        // The route string is decoded even when the map is null; the polyline is then null and the
        // camera has no route points to frame.
        val points = PolylineDecoder.decode(routeInfo.route)
        routePolyline = googleMap?.run {
            addPolyline(
                PolylineOptions().apply {
                    addAll(points)
                    color(ContextCompat.getColor(context, R.color.polyline_blue))
                }
            )
        }

        // A blank route hides the info line instead of showing an empty distance.
        if (routeInfo.route.isBlank()) {
            rootView.findViewById<TextView>(ViewIds.tvInfo).visibility = View.GONE
        } else {
            rootView.findViewById<TextView>(ViewIds.tvInfo).visibility = View.VISIBLE

            // routeInfo.time is divided by 1000 before formatting; for example, 90000 becomes 90.
            val duration = DateUtil.formatDuration(routeInfo.time / 1000)
            val info = "${context.getString(R.string.reservation_create_map_info)} ${routeInfo.distance} ($duration)"
            rootView.findViewById<TextView>(ViewIds.tvInfo).text = info
        }

        animateToMapBounds()
    }

    /**
     * True only when a home value exists and its first element is not -1.
     */
    private fun hasHome(): Boolean {
        if (!homeObservable.hasValue()) {
            return false
        }

        return homeObservable.value!!.first != -1
    }

    private fun animateToMapBounds() {
        val points = ArrayList<LatLng>()

        homeMarker?.let {
            points.add(it.position)
        }

        routePolyline?.let {
            it.points.forEach {
                points.add(it)
            }
        }

        if (points.isEmpty()) {
            return
        }

        // A single point cannot form bounds, so the camera centres on it at zoom 15. More points
        // are framed with boundsMargin padding. Both cases animate for 400 ms.
        if (points.size == 1) {
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(points[0], 15f),
                400,
                animateCallback
            )
        } else {
            val bounds = LatLngBounds.builder()
            points.forEach {
                bounds.include(it)
            }

            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds.build(), boundsMargin),
                400,
                animateCallback
            )
        }
    }

    private fun openMap() {
        // Every parameter is passed as a string, so the coordinates are converted with toString().
        val loadedParams = HashMap<String, String>()

        if (routeObservable.hasValue()){
            // Passed even when blank, as long as a route value exists.
            loadedParams["polyline"] = routeObservable.value!!.route
        }
        homeMarker?.let {
            loadedParams["home_lat"] = it.position.latitude.toString()
            loadedParams["home_lng"] = it.position.longitude.toString()
        }

        val jsonArray = JSONArray()
        // Positions come from the drawn markers, not from addressObservable, so addresses that
        // were never drawn (no home or no map) are sent as an empty JSON array.
        addressMarkers.forEach {
            val jsonObject = JSONObject()
            jsonObject.put("lat", it.position.latitude.toString())
            jsonObject.put("lng", it.position.longitude.toString())

            jsonArray.put(jsonObject)
        }
        loadedParams[DestinationsChildController.tag] = jsonArray.toString()

        // The id is added only when one was supplied to the constructor.
        if (reservationID != null){
            loadedParams["id"] = reservationID
        }

        ReservationMapActivity.startWithParams(context, loadedParams)
    }

    private class CameraAnimationCallback : GoogleMap.CancelableCallback {
        override fun onFinish() {
        }

        override fun onCancel() {
        }
    }
}
