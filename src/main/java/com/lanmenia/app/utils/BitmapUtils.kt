/*
 * Renders a drawable into a new ARGB bitmap.
 */
package com.lanmenia.app.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

class BitmapUtils {
    companion object {
        /** The drawable drawn at its own size (1 × 1 when it has none). */
        fun drawableToBitmap(drawable: Drawable): Bitmap {
            // Raised to 1 because createBitmap rejects zero or negative sizes, which drawables
            // without an intrinsic size report.
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // Bounds cover the whole canvas so the drawable fills the bitmap.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
