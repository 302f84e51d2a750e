package com.lanmenia.app.socket.core.response.adapter

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.lanmenia.app.utils.DateUtil
import java.util.Date
import java.util.TimeZone

/** Reads the server's times in replies, GMT "yyyy-MM-dd HH:mm:ss", as Dates. */
class SocketResponseAdapter {
    fun create(): GsonBuilder.() -> Unit = {
        registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ ->
            Date(DateUtil.parseTimeMillis(json.asString, TimeZone.getTimeZone("GMT")))
        })
    }
}
