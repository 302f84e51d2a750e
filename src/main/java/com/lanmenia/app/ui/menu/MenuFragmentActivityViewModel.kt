/*
 * Holds the menu's unread-message badge as LiveData. Creating the view model starts a fetch
 * through the repository with the stored token on a background thread. Later calls queue more
 * fetches on that same thread, and each result is posted to observers. Clearing the view model
 * stops the thread and closes the Realm it was given.
 */
package com.lanmenia.app.ui.menu

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.google.gson.annotations.SerializedName
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.network.api.MessagingService
import com.lanmenia.app.ui.menu.repository.MenuRepository
import io.realm.Realm
import logging.log.Logger
import java.util.concurrent.Executors

/**
 * The menu's badges, loaded from the server when the menu is created and again when asked.
 */
class MenuFragmentActivityViewModel(
    private val prefs: LoginManager,
    private val database: Realm,
    private val messagingService: MessagingService,
    private val menuRepository: MenuRepository
) : ViewModel() {

    private val menuBadges = MutableLiveData<MenuBadgeModel>()
    /**
     * A single thread runs fetches one after another, so they never overlap and results are posted
     * in the order they were asked for.
     */
    private val executor = Executors.newSingleThreadExecutor()

    init {
        loadMenuBadges()
    }

    /** Loads the badges again, as after a conversation was read. */
    fun loadMenuBadges() {
        executor.execute {
            try {
                menuBadges.postValue(menuRepository.getMenuBadges(prefs.getToken()))
            } catch (e: Exception) {
                // A failed fetch is only logged, so observers keep the last badges, or none before
                // the first success.
                Logger.error(e)
            }
        }
    }

    fun getMenuBadges(): LiveData<MenuBadgeModel> = menuBadges

    override fun onCleared() {
        executor.shutdown()
        database.close()
    }

    class MenuBadgeModel(@SerializedName("unread_messages") val unreadMessages: Int)

    class Factory(
        private val prefs: LoginManager,
        private val database: Realm,
        private val messagingService: MessagingService,
        private val menuRepository: MenuRepository
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MenuFragmentActivityViewModel(prefs, database, messagingService, menuRepository) as T
    }
}
