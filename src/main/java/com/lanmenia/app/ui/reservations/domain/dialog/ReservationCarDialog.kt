/*
 * Activity that shows one reservation car on a map, with its icon, number, label and an optional
 * thumbnail. start() packs ReservationCarDialogData into Intent extras, and every later step reads
 * its data back from those extras. onCreate inflates the layout, creates the marker icon
 * generator, asks for the map asynchronously and fills the header views. When the map is ready,
 * addMarker builds a custom car marker at the stored position and centres the camera on it. The
 * only state kept between calls is the icon generator.
 */
package com.lanmenia.app.ui.reservations.domain.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.lanmenia.app.base.BaseLanguageActivity
import com.lanmenia.app.ui.reservations.domain.model.ReservationCarDialogData
import com.lanmenia.app.utils.CarIconMapper
import com.lanmenia.app.utils.MarkerIconGenerator
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.dialog_reservation_car.*

class ReservationCarDialog : BaseLanguageActivity(), OnMapReadyCallback {

    private var iconGenerator: MarkerIconGenerator? = null

    private fun addMarker(map: GoogleMap)
    {
        val carName = this.intent?.getStringExtra("label") ?: ""
        val carNumber = this.intent?.getStringExtra("number") ?: ""
        val carState = this.intent?.getStringExtra("state") ?: ""
        // Direction is handed to the generator as text, so 90 becomes "90"; a missing extra gives
        // 0.
        val carDirection = this.intent?.getIntExtra("direction", 0)
        val icon = CarIconMapper.getIconResource(this.intent?.getStringExtra("icon"))
        val markerIcon = iconGenerator?.createCarIcon(carName, carNumber, carState, "$carDirection", false, icon)



        // Missing coordinates fall back to 0.0, which puts the marker at latitude 0, longitude 0.
        val carLat = this.intent?.getDoubleExtra("lat", 0.0) ?: 0.0
        val carLng = this.intent?.getDoubleExtra("lng", 0.0) ?: 0.0
        val location = LatLng(carLat , carLng)
        val markerOptions = MarkerOptions()
        markerOptions.icon(markerIcon)
        markerOptions.position(location)

        map.addMarker(markerOptions)
        // Jumps without animation to zoom level 10, centred on the car.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 10f))
    }

    private fun initMap()
    {
        // setContentView must run first, because the cast needs the layout's map fragment to be a
        // SupportMapFragment.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        // The marker is added only when onMapReady is called back, which happens after initViews
        // has already run.
        mapFragment.getMapAsync(this)
    }

    private fun initViews()
    {
        val icon = CarIconMapper.getIconResource(this.intent?.getStringExtra("icon"))

        carIcon.setImageResource(icon)
        tvCarNumber.text = this.intent?.getStringExtra("number") ?: ""
        tvCarLabel.text = this.intent?.getStringExtra("label") ?: ""

        val thumb = this.intent?.getStringExtra("thumb") ?: ""
        // A blank or absent thumb hides the image view completely; otherwise Glide loads the URL
        // centre-cropped into it.
        ivThumb.visibility = if(thumb.isNotBlank()) View.VISIBLE else View.GONE
        if(thumb.isNotBlank()){
            Glide.with(this).load(thumb).centerCrop().into(ivThumb)
        }

        bClose.setOnClickListener {
            finish()
        }
    }

    override fun onMapReady(map: GoogleMap?)
    {
        // The callback's map is nullable; a null map leaves the screen without a marker.
        if (map != null)
        {
            addMarker(map)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_reservation_car)

        // Created before initMap() so the generator exists when the map callback reaches
        // addMarker(); otherwise markerIcon is null.
        iconGenerator = MarkerIconGenerator(this)

        initMap()
        initViews()
    }

    companion object
    {
        // The extra keys must match the ones read in addMarker and initViews. Thumb is put only
        // when non-null, and readers treat an absent thumb as "".
        fun start(context: Context,
                  data: ReservationCarDialogData)
        {
            val intent = Intent(context, ReservationCarDialog::class.java)
            val thumb = data.thumb
            if(thumb != null){
                intent.putExtra("thumb", thumb)
            }

            intent.putExtra("state", data.state)
            // addMarker reads this with getIntExtra, so it is found only when it is stored as an
            // Int; otherwise 0 is used.
            intent.putExtra("direction", data.direction)
            intent.putExtra("lat", data.carPos.latitude)
            intent.putExtra("lng", data.carPos.longitude)
            intent.putExtra("icon", data.icon)
            intent.putExtra("number", data.number)
            intent.putExtra("label", data.label)

            context.startActivity(intent)
        }
    }

}
