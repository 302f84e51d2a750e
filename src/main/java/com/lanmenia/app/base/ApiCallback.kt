package com.lanmenia.app.base

/**
 * The steps of a request that a screen follows: it starts, then it either succeeds or fails.
 * Each step is called on the main thread.
 */
abstract class ApiCallback {
    abstract fun onLoading()

    abstract fun onError()

    abstract fun onSuccess()
}
