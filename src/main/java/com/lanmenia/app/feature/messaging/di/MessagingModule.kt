/*
 * Dagger provides each messaging repository as an implementation built on a Retrofit service
 * created from the injected Retrofit. Only the message DAO is @Singleton, so the Room database
 * named "messaging" is built once per component. The repositories have no scope, so each injection
 * gets a new one. ConversationRepo also gets the socket manager's request handler, taken from App
 * when it is provided, and the shared DAO.
 */
package com.lanmenia.app.feature.messaging.di

import android.arch.persistence.room.Room
import android.content.Context
import com.lanmenia.app.app.App
import com.lanmenia.app.database.messaging.MessagingDatabase
import com.lanmenia.app.database.messaging.dao.MessageDao
import com.lanmenia.app.feature.messaging.contacts.api.ContactsService
import com.lanmenia.app.feature.messaging.contacts.repository.ContactsRepo
import com.lanmenia.app.feature.messaging.contacts.repository.ContactsRepoImpl
import com.lanmenia.app.feature.messaging.conversation.api.ConversationService
import com.lanmenia.app.feature.messaging.conversation.repository.ConversationRepo
import com.lanmenia.app.feature.messaging.conversation.repository.ConversationRepoImpl
import com.lanmenia.app.feature.messaging.conversations.api.ConversationsService
import com.lanmenia.app.feature.messaging.conversations.repository.ConversationsRepo
import com.lanmenia.app.feature.messaging.conversations.repository.ConversationsRepoImpl
import com.lanmenia.app.feature.messaging.workspaces.api.WorkspacesService
import com.lanmenia.app.feature.messaging.workspaces.repository.WorkspacesRepo
import com.lanmenia.app.feature.messaging.workspaces.repository.WorkspacesRepoImpl
import dagger.Module
import dagger.Provides
import retrofit2.Retrofit
import javax.inject.Singleton

/** The messaging repositories, on the app's Retrofit, its socket's request handler and the messages' local store. */
@Module
class MessagingModule {

    /**
     * A singleton, so every repository shares one database instead of each building its own.
     */
    @Provides
    @Singleton
    fun messageDao(context: Context): MessageDao =
        Room.databaseBuilder(context, MessagingDatabase::class.java, "messaging").build().messageDao()

    /**
     * Unscoped: each injection builds a new repository and service.
     */
    @Provides
    fun workspacesRepo(retrofit: Retrofit): WorkspacesRepo = WorkspacesRepoImpl(retrofit.create(WorkspacesService::class.java))

    @Provides
    fun conversationsRepo(retrofit: Retrofit): ConversationsRepo =
        ConversationsRepoImpl(retrofit.create(ConversationsService::class.java))

    @Provides
    fun contactsRepo(retrofit: Retrofit): ContactsRepo = ContactsRepoImpl(retrofit.create(ContactsService::class.java))

    /**
     * The socket manager is read from App at provision time, so it must already exist when a
     * ConversationRepo is injected.
     */
    @Provides
    fun conversationRepo(retrofit: Retrofit, messageDao: MessageDao): ConversationRepo = ConversationRepoImpl(
        retrofit.create(ConversationService::class.java),
        App.getInstance().getSocketManager().apiRequestHandler,
        messageDao
    )
}
