package com.lanmenia.app.feature.messaging.conversation.api.model.request

/** The form fields that mark a conversation read. */
class ConversationsReadPayload(conversationId: String) : HashMap<String, String>() {
    init {
        put("conversation_id", conversationId)
    }
}
