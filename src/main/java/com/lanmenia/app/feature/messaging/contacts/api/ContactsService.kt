/*
 * Retrofit GET for the contacts list, with the key sent as a query parameter.
 */
package com.lanmenia.app.feature.messaging.contacts.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface ContactsService {

    @GET("messaging/contacts")
    suspend fun getContacts(@Query("key") key: String): Response<ContactsResponse>
}
