package com.lanmenia.app.utils

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object CircleShapeFactory {

    /** A filled oval of the given size in pixels and ARGB colour. */
    fun createCircleShape(width: Int, height: Int, color: Int): Drawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setSize(width, height)
        }
}
