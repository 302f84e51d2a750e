package com.lanmenia.app.base.networking

import com.lanmenia.app.base.network.ApiError

/** The result of a call: the answer's body, or why there is none. */
class ApiResponse<T>(val value: T?, val error: ApiError?)
