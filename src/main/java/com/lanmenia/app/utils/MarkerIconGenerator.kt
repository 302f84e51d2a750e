/*
 * Builds Google Maps marker icons by setting up an inflated Android layout and drawing it into a
 * bitmap. Car, location, route and fuel-stop icons all reuse one lazily inflated marker view. Each
 * call sets the label text, the background drawable and the visibility of the children it uses,
 * then renders the view through renderViewToBitmap. Any child a builder leaves alone keeps
 * whatever state the previous call gave it. Circle icons inflate their own layout, and the red
 * marker is taken straight from a drawable resource.
 */
package com.lanmenia.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v7.content.res.AppCompatResources
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.Location
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import draugiemgroup.mapon.R
import com.lanmenia.app.ViewIds as ResourceIds

class MarkerIconGenerator(val context: Context) {

    /**
     * Inflated once, on first use, with no parent, so it has no layout params until
     * renderViewToBitmap assigns them; every car, location, route and fuel-stop icon is drawn from
     * this same instance.
     */
    private val markerView by lazy {
        LayoutInflater.from(context).inflate(R.layout.layout_custom_marker, null)
    }

    /**
     * Measures with an UNSPECIFIED spec so the view takes its natural content size, lays it out at
     * the origin at that size, and draws it onto a new ARGB_8888 bitmap of exactly those
     * dimensions; if the content measures zero in either dimension, Bitmap.createBitmap throws
     * IllegalArgumentException.
     */
    private fun renderViewToBitmap(view: View): Bitmap {
        view.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)

        val width = view.measuredWidth
        val height = view.measuredHeight

        // Without this layout pass the view keeps zero bounds and draw() would paint nothing onto
        // the canvas.
        view.layout(0, 0, width, height)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        return bitmap
    }

    /**
     * Passes a null badge resource, so car markers built from a Detail always have the badge image
     * hidden.
     */
    fun createCarMarkerIcon(detail: Detail): BitmapDescriptor {
        return createCarIcon(
            detail.carShortcut,
            detail.nr,
            detail.state,
            detail.direction,
            detail.isPrivate,
            null
        )
    }


    fun createRedMarkerIcon(): BitmapDescriptor {
        val drawable = AppCompatResources.getDrawable(context, R.drawable.ic_marker_24_red)
        // The cast only succeeds when the resource resolves to a BitmapDrawable; any other
        // drawable type throws ClassCastException here.
        return BitmapDescriptorFactory.fromBitmap((drawable as BitmapDrawable).bitmap)
    }

    fun createCircleIcon(color: Int): BitmapDescriptor {
        val circleView by lazy {
            LayoutInflater.from(context).inflate(R.layout.layout_circle_marker, null)
        }

        val size = context.resources.getDimensionPixelSize(R.dimen.dp_10)
        circleView.layoutParams = RelativeLayout.LayoutParams(size, size)

        // The circle drawable is built at the same pixel size as the view and set as the
        // background of the circleShape child, with the given color filling it.
        val drawable = CircleShapeFactory.createCircleShape(size, size, color)
        circleView.findViewById<View>(ResourceIds.circleShape).background = drawable

        val bitmap = renderViewToBitmap(circleView)
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        bitmap.recycle()

        return descriptor
    }

    /**
     * Unlike the other builders, this one returns the raw Bitmap rather than a BitmapDescriptor
     * and does not recycle it, so the caller owns it; loaded stops get the green background and
     * all others the red one.
     */
    fun createFuelStopIcon(isLoaded: Boolean): Bitmap {
        val background = if (isLoaded) {
            R.drawable.ic_fuel_stop_green
        } else {
            R.drawable.ic_fuel_stop_red
        }

        markerView.setBackgroundResource(background)

        // Hides the text label and shows only the fuel icon, and hides the badge so one left over
        // from an earlier car icon does not appear.
        markerView.findViewById<LinearLayout>(ResourceIds.labelContainer).visibility = View.GONE
        markerView.findViewById<ImageView>(ResourceIds.iconImage)
            .setImageResource(R.drawable.ic_fuel_icon)
        markerView.findViewById<ImageView>(ResourceIds.iconImage).visibility = View.VISIBLE
        markerView.findViewById<ImageView>(ResourceIds.badgeImage).visibility = View.GONE

        return renderViewToBitmap(markerView)
    }


    fun createLocationMarkerIcon(
        nr: String,
        location: Location,
        iconRes: Int?
    ): BitmapDescriptor {

        // A missing state becomes "nodata", which matches no case in createCarIcon and so draws
        // the black background with the arrow hidden; a direction of 123.7 becomes "123", and a
        // missing direction becomes "0".
        val state = location.state?.value ?: "nodata"
        val direction = location.direction?.toInt()?.toString() ?: "0"

        return createCarIcon(
            nr,
            nr,
            state,
            direction,
            false,
            iconRes
        )
    }

    /**
     * When state is "driving", direction must be an integer string, or toInt throws
     * NumberFormatException; for any other state it is never parsed.
     */
    fun createCarIcon(
        carShortcut: String?,
        nr: String,
        state: String,
        direction: String,
        isPrivate: Boolean,
        iconRes: Int?
    ): BitmapDescriptor {

        markerView.findViewById<LinearLayout>(ResourceIds.labelContainer).visibility = View.VISIBLE
        markerView.findViewById<ImageView>(ResourceIds.iconImage).visibility = View.GONE

        // A null or empty shortcut falls back to nr, so ("", "AB-12") labels the marker "AB-12".
        val carNr = if (carShortcut.isNullOrEmpty()) nr else carShortcut
        markerView.findViewById<TextView>(ResourceIds.labelText).text = carNr

        val icon = markerView.findViewById<ImageView>(ResourceIds.directionArrow)

        // With state "driving" and direction "90", the arrow is rotated 90 degrees and shown; in
        // every other state it is hidden.
        if (state == "driving") {
            icon.rotation = direction.toInt().toFloat()
            icon.visibility = View.VISIBLE
        } else {
            icon.visibility = View.GONE
        }

        // Any state not listed, "nodata" included, gets the black background.
        val background = when (state) {
            "ignition" -> R.drawable.ic_map_car_orange
            "standing_ignition_on" -> R.drawable.ic_map_car_orange
            "private" -> R.drawable.ic_map_car_gray_3
            "stationary" -> R.drawable.ic_map_car_light_blue
            "virtual" -> R.drawable.ic_map_car_light_blue
            "standing" -> R.drawable.ic_map_car_red_2
            "charging" -> R.drawable.ic_map_car_yellow_2
            "driving" -> R.drawable.ic_map_car_green_2
            "service" -> R.drawable.ic_map_car_purple_2
            else -> R.drawable.ic_map_car_black
        }
        markerView.setBackgroundResource(background)

        if (iconRes == null) {
            markerView.findViewById<ImageView>(ResourceIds.badgeImage).visibility = View.GONE
        } else {
            markerView.findViewById<ImageView>(ResourceIds.badgeImage).setImageResource(iconRes)
            markerView.findViewById<ImageView>(ResourceIds.badgeImage).visibility = View.VISIBLE
        }

        // The bitmap is recycled right after the descriptor is created from it; the circle and
        // route builders follow the same sequence.
        val bitmap = renderViewToBitmap(markerView)
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        bitmap.recycle()
        return descriptor
    }


    fun createRouteMarkerIcon(number: Int): BitmapDescriptor {
        markerView.findViewById<LinearLayout>(ResourceIds.labelContainer).visibility = View.VISIBLE
        markerView.findViewById<ImageView>(ResourceIds.iconImage).visibility = View.GONE
        // The route number is shown as the label, e.g. 3 becomes "3", on the blue route
        // background, with the arrow and badge hidden.
        markerView.findViewById<TextView>(ResourceIds.labelText).text = number.toString()
        markerView.findViewById<ImageView>(ResourceIds.directionArrow).visibility = View.GONE
        markerView.findViewById<ImageView>(ResourceIds.badgeImage).visibility = View.GONE
        markerView.setBackgroundResource(R.drawable.ic_detail_route_blue)

        val bitmap = renderViewToBitmap(markerView)
        val descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        bitmap.recycle()
        return descriptor
    }
}
