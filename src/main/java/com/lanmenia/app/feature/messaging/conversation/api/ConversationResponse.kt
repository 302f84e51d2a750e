package com.lanmenia.app.feature.messaging.conversation.api

import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationResp

/** The answer to read (state), get (conversation, or the message of a failure) and create (conversations). */
class ConversationResponse(
    val state: String?,
    val conversation: ConversationResp?,
    val conversations: List<ConversationResp>?,
    val message: String?
)
