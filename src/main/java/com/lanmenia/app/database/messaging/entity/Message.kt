package com.lanmenia.app.database.messaging.entity

class Message {
    enum class ValidationResult { VALID, ERROR_EMPTY, ERROR_MAX_LENGTH }

    companion object {
        /**
         * Null or unrecognised statuses fall back to SENT, so this never returns null.
         */
        fun parseStatus(status: String?): Status? = when (status) {
            "sent" -> Status.SENT
            "delivered" -> Status.DELIVERED
            "read" -> Status.READ
            "unread" -> Status.UNREAD
            else -> Status.SENT
        }

        fun validate(message: String?, attachmentCount: Int): ValidationResult? {
            // Null text throws here. Text over 4092 characters is rejected even with attachments;
            // empty text passes only with at least one attachment.
            return if (message!!.length > 4092) ValidationResult.ERROR_MAX_LENGTH
            else if (message.isEmpty() && attachmentCount <= 0) ValidationResult.ERROR_EMPTY
            else ValidationResult.VALID
        }
    }

    enum class Status { SENT, DELIVERED, READ, UNREAD }
}
