/*
 * Creates the messaging and menu service interfaces from the injected Retrofit and hands them to
 * callers as one injected singleton.
 */
package com.lanmenia.app.app

import com.lanmenia.app.network.api.MenuService
import com.lanmenia.app.network.api.MessagingService
import retrofit2.Retrofit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class Network @Inject constructor(retrofit: Retrofit) {

    /**
     * Both services are created once, at construction, so every getter call returns the same
     * instance.
     */
    private val messagingService = retrofit.create(MessagingService::class.java)
    private val menuService = retrofit.create(MenuService::class.java)

    fun getMessagingService(): MessagingService = messagingService

    fun getMenuService(): MenuService = menuService
}
