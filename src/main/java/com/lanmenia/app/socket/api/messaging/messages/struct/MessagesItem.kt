package com.lanmenia.app.socket.api.messaging.messages.struct

import java.util.Date

/** A message as the server sends it; status is as the reader sees it ("sent", "read", "unread"). */
class MessagesItem(
    val id: Int,
    val senderId: Int,
    val senderName: String?,
    val status: String?,
    val text: String?,
    val time: Date,
    val changed: Date?,
    val attachments: String?,
    val replyTo: Int?,
    val deleted: Date?
)
