/*
 * A Volley error type that carries nothing beyond a message string.
 */
package com.lanmenia.app.sdk.exception

import com.android.volley.VolleyError

class ApiOtherException(message: String) : VolleyError(message)
