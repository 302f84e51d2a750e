/*
 * show builds a fresh AlertDialog each time, with two items in a fixed order, and hands the
 * listener the tapped item's index; galleryId and cameraId give those indices to compare against.
 */
package com.lanmenia.app.dialogs

import android.content.Context
import android.support.v7.app.AlertDialog
import com.lanmenia.app.interfaces.PhotoSourceListener
import draugiemgroup.mapon.R

/** Asks where a photo comes from: the gallery or the camera. */
class PhotoSourceDialog(private val context: Context, private val listener: PhotoSourceListener) {

    fun show() {
        AlertDialog.Builder(context)
            .setItems(arrayOf(context.getString(R.string.photo_source_gallery), context.getString(R.string.photo_source_camera))) { _, which ->
                listener.onPhotoSourceSelected(which)
            }
            .show()
    }

    companion object {
        /**
         * Must stay equal to the gallery item's position in the array that show builds.
         */
        fun galleryId(): Int = 0

        fun cameraId(): Int = 1
    }
}
