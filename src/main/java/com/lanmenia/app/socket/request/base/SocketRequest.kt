package com.lanmenia.app.socket.request.base

import com.google.gson.GsonBuilder
import com.lanmenia.app.socket.core.callback.ApiCallbacks
import com.lanmenia.app.socket.core.callback.ApiError
import org.json.JSONObject

/**
 * A request to the server: a name with its parameters, sent as a socket frame (or over HTTP when
 * it has a path). Its reply's payload is parsed into T and handed to the listener.
 */
abstract class SocketRequest<T>(val name: String) {

    interface SocketRequestListener<T> {
        fun onResult(result: T?)

        /** A reply without a payload: by default the result is null. */
        fun onError(message: String?) = onResult(null)
    }

    var callback: SocketRequestListener<T>? = null
    var errorMessage: String? = null
    private var errorListener: ApiCallbacks.ErrorListener? = null
    private var result: T? = null

    /** The HTTP path of a request that is sent before the socket opens; null sends it over the socket. */
    open val path: String? = null

    open fun params() = JSONObject()

    protected abstract fun parse(payload: JSONObject): T

    private val gsonBuilder = GsonBuilder()

    /** The JSON conversions of a request whose params are its fields and whose reply is read by type. */
    fun addAdapters(vararg adapters: GsonBuilder.() -> Unit) = adapters.forEach { gsonBuilder.it() }

    protected fun fieldsAsParams() = JSONObject(gsonBuilder.create().toJson(this))

    protected fun <R> read(payload: JSONObject, type: Class<R>): R = gsonBuilder.create().fromJson(payload.toString(), type)

    fun setListener(listener: SocketRequestListener<T>) {
        callback = listener
    }

    fun setSuccessListener(listener: ApiCallbacks.SuccessListener<T>) = setListener(object : SocketRequestListener<T> {
        override fun onResult(result: T?) = listener.onSuccess(result)
        override fun onError(message: String?) = fail(ApiError.ServerMessageError(message))
    })

    fun setErrorListener(listener: ApiCallbacks.ErrorListener) {
        errorListener = listener
    }

    fun onResponse(payload: JSONObject) {
        result = parse(payload)
    }

    fun complete() {
        callback?.onResult(result)
    }

    fun fail(error: ApiError) {
        errorListener?.onError(error)
    }
}
