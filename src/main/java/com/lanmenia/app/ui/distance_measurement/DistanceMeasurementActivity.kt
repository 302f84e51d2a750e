package com.lanmenia.app.ui.distance_measurement

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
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
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.helpers.coroutines.lifecycleScope
import com.lanmenia.app.ui.distance_measurement.destination_search.DistanceMeasurementSharedViewModel
import com.lanmenia.app.ui.distance_measurement.destination_search.DistanceMeasurementSharedViewModel.Companion.SearchTab
import com.lanmenia.app.ui.distance_measurement.destination_search.DistanceMeasurementSharedViewModel.Companion.toSearchTab
import com.lanmenia.app.ui.distance_measurement.destination_search.SearchResult
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.menu_settings.adapter.RowHolder
import com.lanmenia.app.ui.search.list.items.VehicleItem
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

    private lateinit var viewModel: DistanceMeasurementSharedViewModel
    private val adapter by lazy { BaseItemAdapter(this, this) }
    private var map: GoogleMap? = null
    private var origin: LatLng? = null
    private var destination: LatLng? = null
    private var tab = SearchTab.ADDRESS_TAB
    private var places: List<Place> = emptyList()

    private val vehicles: List<Detail>
        get() = App.getInstance().getAppComponent().getMapMarkers().value?.vehicles.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_distance_measurement)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        viewModel = ViewModelProviders.of(this).get(DistanceMeasurementSharedViewModel::class.java)

        findViewById<View>(R.id.tvOrigin).setOnClickListener { viewModel.selectOrigin(); setSearchVisible(true) }
        findViewById<View>(R.id.tvDestination).setOnClickListener { viewModel.selectDestination(); setSearchVisible(true) }
        initSearch()
        with(lifecycle.lifecycleScope) {
            launch { viewModel.addressQueryFlow.collect { findPlaces(it) } }
            launch { viewModel.vehicleQueryFlow.collect { if (tab == SearchTab.VEHICLE_TAB) showResults() } }
            launch { viewModel.originEventsFlow.collect { origin = it.position(); onPointChosen() } }
            launch { viewModel.destinationEventsFlow.collect { destination = it.position(); onPointChosen() } }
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
                input.setText(if (tab == SearchTab.ADDRESS_TAB) viewModel.addressQueryFlow.value else viewModel.vehicleQueryFlow.value)
                showResults()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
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

    /** The places whose address answers the query, looked up off the main thread. */
    private suspend fun findPlaces(query: String) {
        places = if (query.isBlank()) emptyList() else withContext(Dispatchers.IO) {
            runCatching { Geocoder(this@DistanceMeasurementActivity).getFromLocationName(query, 5) }.getOrNull().orEmpty()
                .map { Place.builder().setName(it.getAddressLine(0) ?: query).setLatLng(LatLng(it.latitude, it.longitude)).build() }
        }
        if (tab == SearchTab.ADDRESS_TAB) showResults()
    }

    private fun showResults() {
        adapter.setItems(
            if (tab == SearchTab.ADDRESS_TAB) places.mapIndexed { index, place -> PlaceItem(index, place) }
            else vehicles.filter { SearchUtils.matches(it.nr, viewModel.vehicleQueryFlow.value) }.map { VehicleItem(it) }
        )
    }

    override fun onItemClick(id: String) {
        if (tab == SearchTab.ADDRESS_TAB) viewModel.selectPlace(places[id.toInt()])
        else vehicles.find { it.id == id }?.let { viewModel.selectVehicle(it) }
    }

    private fun SearchResult.position(): LatLng = when (this) {
        is SearchResult.PlaceResult -> place.latLng
        is SearchResult.DetailResult -> detail.position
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
        map.setOnMapClickListener {
            when {
                origin == null -> origin = it
                destination == null -> destination = it
                else -> { origin = it; destination = null }
            }
            draw()
        }
        draw()
    }

    private fun draw() {
        val map = map ?: return
        map.clear()
        origin?.let { map.addMarker(MarkerOptions().position(it).title(getString(R.string.distance_origin))) }
        destination?.let { map.addMarker(MarkerOptions().position(it).title(getString(R.string.distance_destination))) }
        val from = origin
        val to = destination
        findViewById<TextView>(R.id.tvDistance).text = if (from != null && to != null) {
            map.addPolyline(PolylineOptions().add(from, to).color(ContextCompat.getColor(this, R.color.polyline_blue)))
            getString(R.string.distance_km, SphericalUtil.computeDistanceBetween(from, to) / 1000)
        } else getString(R.string.distance_hint)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    /** An address found by the search. */
    private class PlaceItem(index: Int, private val place: Place) : BaseAdapterItem(R.layout.item_settings, index.toString()) {

        override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
            RowHolder.create(inflater, parent, onItemClickListener)

        override fun update(holder: RecyclerView.ViewHolder) {
            (holder as RowHolder).bind(itemId, place.name)
        }

        override fun stringRepresentation() = place.name
    }
}
