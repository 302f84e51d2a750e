/*
 * Keeps two points, origin and destination, which arrive by two routes: map taps handled directly
 * in onMapReady, and search picks that go through the shared view model and come back on its
 * origin and destination flows. The search query also round-trips through the view model, whose
 * address and vehicle query flows drive the network place look-up and the local vehicle filter.
 * Every change to a point ends in draw, which rebuilds labels, markers, line and distance from
 * origin and destination alone.
 */
package com.lanmenia.app.ui.distance_measurement

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.libraries.places.api.model.Place
import com.google.maps.android.SphericalUtil
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.helpers.coroutines.lifecycleScope
import com.lanmenia.app.network.api.PlaceService
import com.lanmenia.app.ui.distance_measurement.destination_search.DistanceMeasurementSharedViewModel
import com.lanmenia.app.ui.distance_measurement.destination_search.DistanceMeasurementSharedViewModel.Companion.SearchTab
import com.lanmenia.app.ui.distance_measurement.destination_search.DistanceMeasurementSharedViewModel.Companion.toSearchTab
import com.lanmenia.app.ui.distance_measurement.destination_search.SearchResult
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.search.list.items.VehicleItem
import com.lanmenia.app.ui.search_destinations.DestinationsSearchActivity
import com.lanmenia.app.ui.search_destinations.adapter.PlaceAddressItem
import com.lanmenia.app.ui.search_destinations.usecase.GetPlace
import com.lanmenia.app.ui.search_destinations.usecase.GetPlaces
import com.lanmenia.app.utils.SearchUtils
import draugiemgroup.mapon.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Distance measurement: an origin and a destination, each picked by a tap on the map or found in
 * the search (an address or a vehicle), and the straight-line distance between them. A tap once
 * both are set starts a new measurement.
 */
class DistanceMeasurementActivity : BaseActivity(), OnMapReadyCallback, BaseItemClickListener {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, DistanceMeasurementActivity::class.java))
        }
    }

    /**
     * Assigned in onCreate before the collectors start, since each of them reads it as soon as it
     * is launched.
     */
    private lateinit var viewModel: DistanceMeasurementSharedViewModel
    private val adapter by lazy { BaseItemAdapter(this, this) }
    /**
     * Null until onMapReady; until then draw still sets the labels but skips the map.
     */
    private var map: GoogleMap? = null
    private var origin: Place? = null
    private var destination: Place? = null
    /**
     * Mirrors the selected search tab; findPlaces, the vehicle collector, showResults and
     * onItemClick all branch on it.
     */
    private var tab = SearchTab.ADDRESS_TAB
    /**
     * The latest address results, kept while the vehicle tab shows so switching back can show them
     * without a new look-up.
     */
    private var places: List<PlaceAddressItem> = emptyList()
    private val placeService by lazy { DestinationsSearchActivity.PlacesRetrofitFactory().create(PlaceService::class.java) }

    /**
     * Read anew on each access from the app-wide map markers, so a vehicle search sees the current
     * fleet; empty while those markers hold no value.
     */
    private val vehicles: List<Detail>
        get() = App.getInstance().getAppComponent().getMapMarkers().value?.vehicles.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_distance_measurement)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        viewModel = ViewModelProviders.of(this).get(DistanceMeasurementSharedViewModel::class.java)

        // Calls selectOrigin or selectDestination on the view model and opens the search panel,
        // which onPointChosen closes again.
        findViewById<View>(R.id.tvOrigin).setOnClickListener { viewModel.selectOrigin(); setSearchVisible(true) }
        findViewById<View>(R.id.tvDestination).setOnClickListener { viewModel.selectDestination(); setSearchVisible(true) }
        initSearch()
        with(lifecycle.lifecycleScope) {
            // Each query runs through findPlaces to the end before the next is collected, so
            // address look-ups never run side by side.
            launch { viewModel.addressQueryFlow.collect { findPlaces(it) } }
            // Vehicle matching is local, so a new vehicle query only needs the list redrawn, and
            // only while that list shows.
            launch { viewModel.vehicleQueryFlow.collect { if (tab == SearchTab.VEHICLE_TAB) showResults() } }
            // A search pick overwrites just its own point, leaving the other as it was, then hides
            // the search and redraws.
            launch { viewModel.originEventsFlow.collect { origin = it.place(); onPointChosen() } }
            launch { viewModel.destinationEventsFlow.collect { destination = it.place(); onPointChosen() } }
        }
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
    }

    private fun initSearch() {
        val tabs = findViewById<TabLayout>(R.id.sliding_tabs)
        tabs.addTab(tabs.newTab().setText(R.string.distance_tab_address))
        tabs.addTab(tabs.newTab().setText(R.string.distance_tab_vehicle))
        val input = findViewById<EditText>(R.id.searchInput)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(selected: TabLayout.Tab) {
                tab = selected.position.toSearchTab()
                viewModel.onTabChange(tab)
                // onTabChange runs before setText, whose change fires the text watcher and so
                // sends the restored query to onSearchQuery.
                input.setText(if (tab == SearchTab.ADDRESS_TAB) viewModel.addressQueryFlow.value else viewModel.vehicleQueryFlow.value)
                showResults()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Every edit goes to the view model; results come back only through the query flows
        // collected in onCreate.
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = viewModel.onSearchQuery(s.toString())
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@DistanceMeasurementActivity)
            adapter = this@DistanceMeasurementActivity.adapter
        }
    }

    /** The places whose address holds the query, looked up in the places look-up off the main thread. */
    private suspend fun findPlaces(query: String) {
        val token = loginManager.token
        // A blank query clears the results without a request.
        places = if (query.isBlank()) emptyList() else withContext(Dispatchers.IO) {
            // Any failure of the request gives an empty list instead of an error; a prediction
            // missing its id or text gets an empty string.
            runCatching { GetPlaces(placeService).run(GetPlaces.RequestValues(query, getString(R.string.google_cloud_key), token, null, 0)).data.predictions }
                .getOrNull().orEmpty().map { PlaceAddressItem(it.place_id ?: "", it.description ?: "", query) }
        }
        // On the vehicle tab the results are only stored; the tab listener shows them on the
        // switch back.
        if (tab == SearchTab.ADDRESS_TAB) showResults()
    }

    /** The chosen address's position, looked up off the main thread, becomes the origin or destination. */
    private suspend fun choosePlace(placeId: String) {
        // A failed request or an empty result ends the pick silently, leaving both points as they
        // were.
        val place = withContext(Dispatchers.IO) {
            runCatching { GetPlace(placeService).run(GetPlace.RequestValues(getString(R.string.google_cloud_key), placeId)).data.result }.getOrNull()
        } ?: return
        // A result without a location is dropped too; a missing latitude or longitude alone
        // becomes 0.0.
        val at = place.geometry?.location ?: return
        // The place goes to the view model rather than straight into origin or destination.
        viewModel.selectPlace(Place.builder().setName(place.formatted_address).setLatLng(LatLng(at.lat ?: 0.0, at.lng ?: 0.0)).build())
    }

    /**
     * Vehicle results are rebuilt on each call from the current fleet, matching each vehicle's nr
     * against the vehicle query with SearchUtils.
     */
    private fun showResults() {
        adapter.setItems(
            if (tab == SearchTab.ADDRESS_TAB) places
            else vehicles.filter { SearchUtils.matches(it.nr, viewModel.vehicleQueryFlow.value) }.map { VehicleItem(it) }
        )
    }

    /**
     * The id is a place id on the address tab and a vehicle id on the vehicle tab; a vehicle id no
     * longer in the fleet is ignored.
     */
    override fun onItemClick(id: String) {
        if (tab == SearchTab.ADDRESS_TAB) lifecycle.lifecycleScope.launch { choosePlace(id) }
        else vehicles.find { it.id == id }?.let { viewModel.selectVehicle(it) }
    }

    /**
     * A vehicle becomes a place named by its nr at its current position; the when covers the
     * sealed class exhaustively, so a new subclass must be added here.
     */
    private fun SearchResult.place(): Place = when (this) {
        is SearchResult.PlaceResult -> place
        is SearchResult.DetailResult -> Place.builder().setName(detail.nr).setLatLng(detail.position).build()
    }

    private fun onPointChosen() {
        setSearchVisible(false)
        draw()
    }

    private fun setSearchVisible(visible: Boolean) {
        findViewById<View>(R.id.searchPanel).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onMapReady(map: GoogleMap) {
        this.map = map
        // Taps cycle the points: with none set the tap is the origin, with one set it is the
        // destination, and with both set it becomes the new origin and the destination is cleared.
        map.setOnMapClickListener {
            val point = Place.builder().setName(getString(R.string.distance_point, it.latitude, it.longitude)).setLatLng(it).build()
            when {
                origin == null -> origin = point
                destination == null -> destination = point
                else -> { origin = point; destination = null }
            }
            draw()
        }
        // Draws points already picked through the search before the map was ready.
        draw()
    }

    private fun draw() {
        findViewById<TextView>(R.id.tvOrigin).text = origin?.name ?: getString(R.string.distance_origin)
        findViewById<TextView>(R.id.tvDestination).text = destination?.name ?: getString(R.string.distance_destination)
        val map = map ?: return
        // Everything on the map is removed and redrawn from the two points, so no old marker or
        // line survives a change.
        map.clear()
        val from = origin?.latLng
        val to = destination?.latLng
        from?.let { map.addMarker(MarkerOptions().position(it).title(getString(R.string.distance_origin))) }
        to?.let { map.addMarker(MarkerOptions().position(it).title(getString(R.string.distance_destination))) }
        findViewById<TextView>(R.id.tvDistance).text = if (from != null && to != null) {
            map.addPolyline(PolylineOptions().add(from, to).color(ContextCompat.getColor(this, R.color.polyline_blue)))
            // computeDistanceBetween gives metres along the earth's surface, so 2500 m shows as
            // 2.5 through the distance_km format.
            getString(R.string.distance_km, SphericalUtil.computeDistanceBetween(from, to) / 1000)
        } else getString(R.string.distance_hint)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
