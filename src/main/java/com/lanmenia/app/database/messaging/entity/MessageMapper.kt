package com.lanmenia.app.database.messaging.entity

/** The sender of a message that the signed-in user wrote here. */
object MessageMapper {
    fun map(userId: Int) = Message.Sender(userId, null)
}
