/*
 * Shows a read-only summary of one reservation that arrives as a string map in the "data" extra:
 * its title, a formatted date range, destination addresses, the driver name, and a map with
 * numbered stop markers, an optional home marker and a decoded route line. onCreate stores the map
 * first, and every init and populate step then reads from it. Map drawing starts only after
 * getMapAsync returns the map and the map's loaded callback has fired. Edit and delete do no work
 * here: they return the same map to the caller with result action "edit" or "delete" and close the
 * screen.
 */
package com.lanmenia.app.ui.reservations_view

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DatesChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DestinationsChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.TitleChildController
import com.lanmenia.app.ui.reservations_map.ReservationMapActivity
import com.lanmenia.app.utils.MarkerIconGenerator
import com.lanmenia.app.utils.PolylineDecoder

import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_reservation_view.*

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONArray

class ViewReservationActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Parses the server's timestamp strings; parse throws ParseException for text that does not
     * match this pattern.
     */
    private val apiDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Lazy because is24HourFormat needs the activity as a Context; it picks 24-hour or
     * 12-hour-with-AM/PM time from the device setting.
     */
    private val timePattern by lazy { if (DateFormat.is24HourFormat(this)) "HH:mm" else "hh:mm a" }
    /**
     * Day, abbreviated month and time; month names use Locale.US, while apiDateFormat uses the
     * default locale.
     */
    private val displayFormat by lazy { SimpleDateFormat("dd. MMM $timePattern", Locale.US) }
    private val markerIconGenerator by lazy { MarkerIconGenerator(this) }

    /**
     * Reservation fields keyed by the child controllers' tags and by literal keys; onCreate
     * replaces this map, and it is passed on unchanged to the edit and delete results and to the
     * map screen.
     */
    private var data = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimary)
        setContentView(R.layout.activity_reservation_view)

        // Must run before the calls below, since each of them reads this map.
        data = intent.getSerializableExtra("data") as HashMap<String, String>

        initToolbar()
        initMap()
        initButtons()
        populateTitle()
        populateDates()
        populateDestinationTexts()
        populateDriver()
        initObservers()
        App.getInstance().trackEvent("ReservationView", "open")
    }

    private fun initToolbar() {
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.ic_overflow_white)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_close_white))
    }

    private fun initMap() {
        // getMapAsync is requested only when the destinations JSON is non-blank; otherwise the
        // address list and map container are hidden and onMapReady is never called.
        if (!data[DestinationsChildController.tag].orEmpty().isBlank()) {
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.getMapAsync(this)
        } else {
            tvDestinations.visibility = View.GONE
            rlMap.visibility = View.GONE
        }
    }

    private fun initButtons() {
        // String.toBoolean is true only for "true", ignoring case, so a missing or other value
        // hides the button.
        bEdit.visibility = if (canEdit()) View.VISIBLE else View.GONE
        bEdit.setOnClickListener { openEdit() }
        flMap.setOnClickListener { openMap() }
    }

    // Closes the screen once the user loses access to the booking calendar
    private fun initObservers() {
        // The observer is bound to this activity's lifecycle; a null Access is ignored, so only an
        // explicit calendar flag of false closes the screen.
        loginManager.accessLiveData.observe(this, Observer<Access> { access ->
            if (access != null && !access.booking.calendar) {
                finish()
            }
        })
    }

    private fun populateTitle() {
        tvTitle.text = data[TitleChildController.tag].orEmpty()
    }

    private fun populateDates() {
        val from = data[DatesChildController.getFromKey()].orEmpty()
        // The parsed Date's millisecond time is re-rendered in the display pattern.
        val fromFormatted = displayFormat.format(apiDateFormat.parse(from).time)
        val to = data[DatesChildController.getToKey()].orEmpty()
        val toFormatted = displayFormat.format(apiDateFormat.parse(to).time)

        tvDates.text = "$fromFormatted - $toFormatted"
    }

    private fun populateDestinationTexts() {
        if (hasDestinations()) {
            // Destinations are a JSON array of objects; each object needs an "address" string or
            // getString throws JSONException.
            val destinations = JSONArray(data[DestinationsChildController.tag].orEmpty())
            val builder = StringBuilder()
            for (i in 0 until destinations.length()) {
                val destination = destinations.getJSONObject(i)
                // A newline is added only between entries, so the text has no trailing line break.
                if (builder.isNotEmpty()) builder.append("\n")
                builder.append(destination.getString("address"))
            }
            tvDestinations.text = builder.toString()
        } else {
            tvDestinations.visibility = View.GONE
        }
    }

    private fun populateDriver() {
        tvDriver.text = data["name"].orEmpty()
    }

    private fun canEdit(): Boolean {
        return data["edit"].orEmpty().toBoolean()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The edit/delete menu is inflated only for editable reservations; otherwise the default
        // menu handling applies.
        return if (canEdit()) {
            menuInflater.inflate(R.menu.reservation_menu, menu)
            true
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.mEdit -> {
                openEdit()
                true
            }
            R.id.mDelete -> {
                openDelete()
                true
            }
            // The close icon in the toolbar finishes without setting a result.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns RESULT_OK with action "edit" and the unchanged map; the caller decides what editing
     * means.
     */
    private fun openEdit() {
        val intent = Intent()
        intent.action = "edit"
        intent.putExtra("data", data)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Same shape as openEdit, but with action "delete"; no deletion happens in this screen.
     */
    private fun openDelete() {
        val intent = Intent()
        intent.action = "delete"
        intent.putExtra("data", data)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun openMap() {
        ReservationMapActivity.startWithParams(this, data)
    }

    private fun hasDestinations(): Boolean {
        return !data[DestinationsChildController.tag].orEmpty().isBlank()
    }

    ///////////////////////////////////////////////
    // MAP
    ///////////////////////////////////////////////

    override fun onMapReady(map: GoogleMap?) {
        // Drawing waits for the map to finish loading because newLatLngBounds in animateToBounds
        // needs the map view to have its size.
        map?.setOnMapLoadedCallback {
            populateDestinations(map)
        }
    }

    private fun populateDestinations(map: GoogleMap) {
        // No orEmpty here: this path is reached only when initMap found a non-blank value.
        val destinations = JSONArray(data[DestinationsChildController.tag])

        val latlngs = ArrayList<LatLng>()
        for (i in 0 until destinations.length()) {
            val destination = destinations.getJSONObject(i)
            // Each destination must carry numeric "lat" and "lng", or getDouble throws.
            val latlng = LatLng(destination.getDouble("lat"), destination.getDouble("lng"))
            latlngs.add(latlng)
        }

        val polylineLatlngs = PolylineDecoder.decode(data["polyline"].orEmpty())

        val homeLatitude = data["home_lat"].orEmpty().toDoubleOrNull()
        val homeLongitude = data["home_lng"].orEmpty().toDoubleOrNull()
        // A home marker is drawn only when both coordinates parse as doubles.
        val homeLatlng = if (homeLatitude != null && homeLongitude != null) LatLng(homeLatitude, homeLongitude) else null

        val allLatlngs = ArrayList<LatLng>()

        if (latlngs.isNotEmpty()) {
            for ((i, latlng) in latlngs.withIndex()) {
                val marker = MarkerOptions()
                marker.position(latlng)
                // Icons are numbered from 1, so the first stop in the array shows 1, the second 2.
                marker.icon(markerIconGenerator.createRouteMarkerIcon(i + 1))
                map.addMarker(marker)

                allLatlngs.add(latlng)
            }
        }

        if (homeLatlng != null) {
            drawHome(map, homeLatlng)
            allLatlngs.add(homeLatlng)
        }

        if (polylineLatlngs.isNotEmpty()) {
            drawPolyline(map, polylineLatlngs)
            allLatlngs.addAll(polylineLatlngs)
        }

        // allLatlngs holds stops, home and every route point, so the camera frames all of them.
        animateToBounds(allLatlngs, map)
    }

    private fun animateToBounds(latlngs: List<LatLng>, map: GoogleMap) {
        // With nothing to show, the camera is left where it is.
        if (latlngs.isEmpty()) return

        if (latlngs.size == 1) {
            // A single point would give zero-size bounds, so a fixed zoom of 15 is used instead.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlngs[0], 15f))
        } else {
            val builder = LatLngBounds.builder()
            for (latlng in latlngs) {
                builder.include(latlng)
            }
            // Bounds are padded by the dp_20 dimension, converted to pixels, so edge markers are
            // not clipped.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), resources.getDimensionPixelSize(R.dimen.dp_20)))
        }
    }

    private fun drawHome(map: GoogleMap, latLng: LatLng) {
        val marker = MarkerOptions()
        marker.position(latLng)
        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_reservation_create_home))
        map.addMarker(marker)
    }

    private fun drawPolyline(map: GoogleMap, latlngs: ArrayList<LatLng>) {
        // Repeats the caller's empty check, so the method is a no-op for an empty list.
        if (latlngs.isNotEmpty()) {
            val polyline = PolylineOptions()
            polyline.addAll(latlngs)
            polyline.color(ContextCompat.getColor(this, R.color.polyline_blue))
            map.addPolyline(polyline)
        }
    }
}
