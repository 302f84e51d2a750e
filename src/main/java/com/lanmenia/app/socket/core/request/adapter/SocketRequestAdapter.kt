package com.lanmenia.app.socket.core.request.adapter

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.lanmenia.app.socket.request.base.SocketRequest

/** Writes a request's own fields as its params, leaving out what SocketRequest keeps for itself. */
class SocketRequestAdapter {
    fun create(): GsonBuilder.() -> Unit = {
        addSerializationExclusionStrategy(object : ExclusionStrategy {
            override fun shouldSkipField(field: FieldAttributes) = field.declaringClass == SocketRequest::class.java
            override fun shouldSkipClass(type: Class<*>) = false
        })
    }
}
