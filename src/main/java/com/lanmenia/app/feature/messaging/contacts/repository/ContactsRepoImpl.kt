/*
 * Fetches contacts for a key and turns the wrapped API result into a Response carrying either the
 * contact list or an ApiError.
 */
package com.lanmenia.app.feature.messaging.contacts.repository

import com.lanmenia.app.base.network.ApiError
import com.lanmenia.app.base.repository.Response
import com.lanmenia.app.feature.messaging.contacts.api.ContactsService
import com.lanmenia.app.feature.messaging.contacts.model.ContactResp
import draugiemgroup.mapon.R

class ContactsRepoImpl(private val apiService: ContactsService) : ContactsRepo() {

	override suspend fun getContacts(key: String): Response<out List<ContactResp>> {
		val apiResult = safeApiResult { apiService.getContacts(key = key) }

		// Errors from safeApiResult pass through before the body's status is read.
		apiResult.error?.let { return Response(error = it) }

		apiResult.value
			?: return Response(error = ApiError.ResourceError())

		val result = apiResult.value

		// The status string decides the outcome: "failed" gives the contacts-listing message, and
		// any other value a plain ResourceError.
		when (result.status) {
			"success" -> {
				return Response(data = result.contacts)
			}
			"failed" -> {
				return Response(error = ApiError.ResourceError(R.string.error_contacts_listing))
			}
			else -> {
				return Response(error = ApiError.ResourceError())
			}
		}
	}
}
