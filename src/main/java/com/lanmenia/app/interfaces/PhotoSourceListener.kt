package com.lanmenia.app.interfaces

interface PhotoSourceListener {
    /** photoSource is PhotoSourceDialog.galleryId() or cameraId(). */
    fun onPhotoSourceSelected(photoSource: Int)
}
