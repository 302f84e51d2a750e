package com.lanmenia.app.feature.messaging

import android.content.Context
import android.widget.Toast
import com.lanmenia.app.base.network.ApiError
import draugiemgroup.mapon.R

/** Tells the user why a messaging call failed: the refusal's own text where it has one. */
fun ApiError.show(context: Context) {
    val text = when (this) {
        is ApiError.ResourceError -> listOfNotNull(resource?.let(context::getString), message).joinToString(": ")
        is ApiError.TimeoutError, is ApiError.NetworkError -> context.getString(R.string.error_http)
        else -> ""
    }
    Toast.makeText(context, text.ifEmpty { context.getString(R.string.error_unknown) }, Toast.LENGTH_LONG).show()
}
