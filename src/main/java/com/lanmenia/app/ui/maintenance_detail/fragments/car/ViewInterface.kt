/*
 * Lets CarViewModel reach Android through its screen without holding a context: showing the car on
 * the map, starting activities and permission requests, querying content, reporting errors by
 * string resource, and turning files into URIs and multipart parts.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.car

import android.content.ComponentName
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.support.annotation.StringRes
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.viewmodel.CarViewModel
import okhttp3.MultipartBody
import java.io.File

/** What CarViewModel asks of the vehicle card's screen: the map, the photo picker and the upload. */
interface ViewInterface {

    fun showCarLocation(carLocation: CarViewModel.CarLocationData)

    fun resolveActivity(intent: Intent): ComponentName?

    fun startActivityForResult(intent: Intent, requestCode: Int)

    fun requestPermissions(permissions: Array<String>, requestCode: Int)

    fun hasPermissions(perms: List<String>): Boolean

    fun showError(@StringRes messageRes: Int)

    /**
     * May return null, which callers must handle before making a file there.
     */
    fun photoDirectory(): File?

    fun query(uri: Uri?, filePathColumn: Array<String>, selection: String?, selectionArgs: Array<String>?, order: String?): Cursor?

    fun createPart(partName: String, fileUri: Uri, file: File): MultipartBody.Part?

    fun getUriForFile(file: File): Uri
}
