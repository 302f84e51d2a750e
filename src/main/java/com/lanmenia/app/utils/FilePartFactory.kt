package com.lanmenia.app.utils

import android.content.Context
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

object FilePartFactory {

    /** The file as a multipart form part, typed as the content resolver types fileUri (JPEG when it can't tell). */
    fun prepareFilePart(partName: String, fileUri: Uri, context: Context, file: File): MultipartBody.Part? {
        val type = context.contentResolver.getType(fileUri) ?: "image/jpeg"
        return MultipartBody.Part.createFormData(partName, file.name, RequestBody.create(MediaType.parse(type), file))
    }
}
