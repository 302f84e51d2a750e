/*
 * Builds stored messages from socket items, checks outgoing text before sending, and maps its
 * Status and State enums to database columns by name. MessageFactory fills every field from a
 * MessagesItem except state, which it leaves null, so a server copy is never marked FAILED. The
 * companion's parseStatus supplies the factory's status, and Converters lets Room store both
 * nullable enums as text.
 */
package com.lanmenia.app.database.messaging.entity

import android.arch.persistence.room.Embedded
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.arch.persistence.room.TypeConverter
import android.arch.persistence.room.TypeConverters
import com.lanmenia.app.socket.api.messaging.messages.struct.MessagesItem

/**
 * A message of a conversation as the local store keeps it: the server's copy, or the user's own
 * text that failed to send (state FAILED, a local id). Times are in millis.
 */
@Entity
@TypeConverters(Message.Converters::class)
class Message(
    @PrimaryKey val id: Int,
    val conversationId: Int,
    val status: Status?,
    val state: State?,
    @Embedded(prefix = "sender_") val sender: Sender?,
    val attachments: String?,
    val replyTo: Int?,
    val timestamp: Long,
    val text: String?,
    val changed: Long?,
    val deleted: Long?
) {
    enum class ValidationResult { VALID, ERROR_EMPTY, ERROR_MAX_LENGTH }

    companion object {
        /**
         * Any unknown string, and null too, falls back to SENT, so a server copy never has a null
         * status.
         */
        fun parseStatus(status: String?): Status? = when (status) {
            "sent" -> Status.SENT
            "delivered" -> Status.DELIVERED
            "read" -> Status.READ
            "unread" -> Status.UNREAD
            else -> Status.SENT
        }

        /**
         * message must not be null, or the !! throws. The length check runs first: 4093 characters
         * gives ERROR_MAX_LENGTH even with attachments, "" with 0 attachments gives ERROR_EMPTY,
         * and "" with 1 attachment is VALID.
         */
        fun validate(message: String?, attachmentCount: Int): ValidationResult? {
            return if (message!!.length > 4092) ValidationResult.ERROR_MAX_LENGTH
            else if (message.isEmpty() && attachmentCount <= 0) ValidationResult.ERROR_EMPTY
            else ValidationResult.VALID
        }
    }

    enum class Status { SENT, DELIVERED, READ, UNREAD }

    enum class State { FAILED }

    class Sender(val id: Int, val name: String?)

    object MessageFactory {
        /**
         * The item's time values are read through .time; a missing changed or deleted stays null.
         */
        fun create(conversationId: Int, item: MessagesItem) = Message(
            item.id, conversationId, parseStatus(item.status), null, Sender(item.senderId, item.senderName),
            item.attachments, item.replyTo, item.time.time, item.text, item.changed?.time, item.deleted?.time
        )
    }

    /**
     * Each enum is stored by name and null stays null; valueOf throws on a stored name that no
     * constant matches.
     */
    class Converters {
        @TypeConverter fun statusName(status: Status?) = status?.name
        @TypeConverter fun status(name: String?) = name?.let { Status.valueOf(it) }
        @TypeConverter fun stateName(state: State?) = state?.name
        @TypeConverter fun state(name: String?) = name?.let { State.valueOf(it) }
    }
}
