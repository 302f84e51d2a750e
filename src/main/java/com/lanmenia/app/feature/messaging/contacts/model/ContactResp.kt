/*
 * One contact as the server sends it: numeric id and name.
 */
package com.lanmenia.app.feature.messaging.contacts.model

class ContactResp(val id: Int, val name: String)
