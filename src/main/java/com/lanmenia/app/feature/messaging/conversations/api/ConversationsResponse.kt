/*
 * Body of the conversations request: a status string and the conversations.
 */
package com.lanmenia.app.feature.messaging.conversations.api

import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationResp

class ConversationsResponse(val status: String?, val data: List<ConversationResp>)
