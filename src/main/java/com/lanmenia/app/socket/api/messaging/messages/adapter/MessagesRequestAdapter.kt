package com.lanmenia.app.socket.api.messaging.messages.adapter

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

/** The messaging requests and replies name their fields in snake case (conversation_id, has_more). */
class MessagesRequestAdapter {
    fun create(): GsonBuilder.() -> Unit = { setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES) }
}
