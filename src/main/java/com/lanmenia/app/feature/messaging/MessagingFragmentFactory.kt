package com.lanmenia.app.feature.messaging

import android.support.v4.app.Fragment
import com.lanmenia.app.feature.messaging.conversations.ConversationsFragment

/**
 * The messages section's screen: the workspaces and their conversations.
 */
object MessagingFragmentFactory {
    fun create(): Fragment? = ConversationsFragment()
}
