package com.lanmenia.app.feature.messaging.conversation.api.model.request

import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationRespMember

/** The form fields that start a conversation: the members' ids (comma-separated) and the first message. */
class ConversationCreatePayload private constructor() : HashMap<String, String>() {
    companion object {
        fun create(workspaceId: Int?, members: List<ConversationRespMember>, message: String) = ConversationCreatePayload().apply {
            workspaceId?.let { put("workspace_id", it.toString()) }
            put("members", members.joinToString(",") { it.id.toString() })
            put("message", message)
        }
    }
}
