/*
 * Each start overload reduces its data to a latitude, longitude and title and puts them into the
 * intent as extras; onCreate takes the title for the toolbar, and onMapReady reads the same extras
 * again to place the single marker and centre the camera. Nothing is kept in fields, so the screen
 * rebuilds wholly from its intent.
 */
package com.lanmenia.app.ui.event_map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.lanmenia.app.ViewIds
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelChange
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.viewmodel.CarViewModel
import com.lanmenia.app.ui.reports_routes_detail.domain.model.RouteStopItemData
import com.lanmenia.app.utils.NumberUtils
import draugiemgroup.mapon.R

/**
 * One place on the map: a marker on it, the camera on it and its title, when given, in the toolbar.
 */
class EventMapActivity : BaseActivity(), OnMapReadyCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_map)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        // A null title leaves the toolbar's default title.
        intent.getStringExtra(extraTitle)?.let { supportActionBar?.title = it }
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        // A missing coordinate reads as 0.0.
        val point = LatLng(intent.getDoubleExtra(extraLat, 0.0), intent.getDoubleExtra(extraLng, 0.0))
        map.addMarker(MarkerOptions().position(point).title(intent.getStringExtra(extraTitle)))
        // Jumps at once to zoom 15, without animation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15f))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Keys shared by start, which writes the extras, and onCreate and onMapReady, which read
         * them.
         */
        private const val extraLat = "lat"
        private const val extraLng = "lng"
        private const val extraTitle = "title"

        /**
         * Opens the map on one place. The callers' start and launch overloads (a fuel change, a
         * route stop, a car's location) hand their data on to this one; the map opens growing out
         * of container, the row that was tapped, when there is one.
         */
        fun start(activity: Activity, lat: Double, lng: Double, title: String?, container: View? = null) {
            // A null title is still put in and reads back as null.
            val intent = Intent(activity, EventMapActivity::class.java)
                .putExtra(extraLat, lat)
                .putExtra(extraLng, lng)
                .putExtra(extraTitle, title)
            // The new screen scales up from the tapped row's full bounds; with no row the options
            // are null and the default animation plays.
            val options = container?.let { ActivityOptionsCompat.makeScaleUpAnimation(it, 0, 0, it.width, it.height) }
            activity.startActivity(intent, options?.toBundle())
        }

        /**
         * A route stop is titled by its address.
         */
        fun start(activity: Activity, stop: RouteStopItemData, container: View?) = start(activity, stop.lat, stop.lng, stop.address, container)

        /**
         * A fuel change is titled by its car number.
         */
        fun start(activity: Activity, change: FuelChange, container: View?) =
            start(activity, change.lat, change.lng, change.carNumber, container)

        fun start(activity: Activity, car: CarViewModel.CarLocationData) =
            start(activity, NumberUtils.toDouble(car.locationObj.lat), NumberUtils.toDouble(car.locationObj.lng), car.nr)
    }
}
