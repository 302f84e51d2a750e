package com.lanmenia.app.feature.messaging.conversation.api.model

import com.google.gson.annotations.SerializedName

/** unread: the messages of others that the user has not read. */
class ConversationResp(
    val id: Int,
    @SerializedName("workspace_id") val workspaceId: Int?,
    val title: String?,
    val members: List<ConversationRespMember>,
    val unread: Int
)
