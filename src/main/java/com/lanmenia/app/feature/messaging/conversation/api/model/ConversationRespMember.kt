/*
 * A conversation member: an id and a name that may be missing.
 */
package com.lanmenia.app.feature.messaging.conversation.api.model

class ConversationRespMember(val id: Int, val name: String?)
