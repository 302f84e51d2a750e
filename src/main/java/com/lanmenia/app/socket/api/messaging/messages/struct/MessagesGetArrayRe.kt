package com.lanmenia.app.socket.api.messaging.messages.struct

/** hasMore: older messages than these are left. */
class MessagesGetArrayRe(val messages: List<MessagesItem>, val hasMore: Boolean)
