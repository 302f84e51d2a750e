/*
 * Draws a filled circle in the primary colour with the cluster's item count centred in white, as a
 * map marker icon; a new bitmap is made on every call.
 */
package com.lanmenia.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import draugiemgroup.mapon.R

/** The icon of a cluster of vehicles on the live map: a round badge with their count. */
class ClusterIconGenerator(private val context: Context) {

    fun createIcon(items: List<Detail>): BitmapDescriptor {
        val size = context.resources.getDimensionPixelSize(R.dimen.dp_40)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.colorPrimary) }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = ContextCompat.getColor(context, R.color.white)
        // E.g. a 100 px icon gets 40 px text.
        paint.textSize = size / 2.5f
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // to centre the glyphs: centre 50, ascent -30, descent 8 gives 61.
        canvas.drawText(items.size.toString(), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
