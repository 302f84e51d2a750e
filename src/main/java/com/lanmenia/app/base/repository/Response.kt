package com.lanmenia.app.base.repository

import com.lanmenia.app.base.network.ApiError

/** What a repository hands its screen: the data, or the error that kept it. */
class Response<T>(val data: T? = null, val error: ApiError? = null)
