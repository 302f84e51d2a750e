package com.lanmenia.app.network.api.model

/**
 * Error codes the server answers with; a failed request's exception carries one as its message.
 */
object Error {
    const val AUTH = "auth"
    const val AUTH_EMAIL = "auth_email"
    const val AUTH_PASSWORD = "auth_password"
    const val INVALID_DATA = "invalid_data"
    const val ACCESS_ERROR = "access_error"
    const val UNKNOWN = "unknown"
    const val ENTER_PASSWORD = "enter_password"
    const val IMAGE_RESOLUTION = "image_resolution"
}
