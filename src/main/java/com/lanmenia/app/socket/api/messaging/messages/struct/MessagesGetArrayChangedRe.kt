/*
 * Holds the changed messages of a MessagesGetArrayChanged reply, read by Gson.
 */
package com.lanmenia.app.socket.api.messaging.messages.struct

class MessagesGetArrayChangedRe(val messages: List<MessagesItem>)
