package com.lanmenia.app.feature.messaging.contacts.repository

import com.lanmenia.app.base.repository.BaseRepository
import com.lanmenia.app.base.repository.Response
import com.lanmenia.app.feature.messaging.contacts.model.ContactResp

/** The people the user can start a conversation with. */
abstract class ContactsRepo : BaseRepository {
    abstract suspend fun getContacts(key: String): Response<out List<ContactResp>>
}
