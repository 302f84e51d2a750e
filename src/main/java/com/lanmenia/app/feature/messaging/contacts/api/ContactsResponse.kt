/*
 * Body of the contacts request: a status string and the contacts.
 */
package com.lanmenia.app.feature.messaging.contacts.api

import com.lanmenia.app.feature.messaging.contacts.model.ContactResp

class ContactsResponse(val status: String?, val contacts: List<ContactResp>)
