/*
 * Refreshes the signed-in user's data off the main thread: each checkForUpdate queues a run that
 * fetches access, overdue maintenance, groups and drivers in order, posts two results to the main
 * thread and stores the rest. notify records the last result with its token for late listeners.
 */
package com.lanmenia.app.utils

import android.os.Handler
import android.os.Looper
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.database.model.DriverRealm
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.database.model.AlertGroup
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.NotificationService
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.ui.car_detail.domain.model.AppUpdaterResult
import com.lanmenia.app.ui.car_detail.domain.model.AppUpdaterUnreadMaintenanceResult
import com.lanmenia.app.ui.car_detail.domain.model.AppUpdaterUserResult
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.Driver
import com.lanmenia.app.updater.CarDataUpdateListener
import io.realm.Realm
import logging.log.Logger
import retrofit2.Retrofit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Refreshes the user's access, counts overdue maintenance and stores the drivers; listeners hear each result on the
 * main thread, and a new listener hears the latest one of the signed-in user at once.
 */
@Singleton
class AppUpdater @Inject constructor() {

    /**
     * Iterating copies a snapshot, so a listener may add or remove listeners inside onResult.
     */
    private val listeners = CopyOnWriteArrayList<CarDataUpdateListener>()
    /**
     * One thread, so runs queued by repeated checkForUpdate calls never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The last result and the token it was fetched with; only one result is kept, so once both are
     * out a late listener hears only the maintenance count.
     */
    private var latest: Pair<String?, AppUpdaterResult>? = null

    fun addListener(listener: CarDataUpdateListener) {
        // A listener already present is neither added twice nor replayed to; the replay happens
        // only when the token in the prefs still matches.
        if (listeners.addIfAbsent(listener)) latest?.takeIf { it.first == App.getInstance().getPrefs().getToken() }?.let { listener.onResult(it.second) }
    }

    fun removeListener(listener: CarDataUpdateListener) {
        listeners.remove(listener)
    }

    fun checkForUpdate(retrofit: Retrofit, loginManager: LoginManager) {
        // Read once on the calling thread, so every request in this run uses the same token.
        val token = loginManager.getToken()
        val main = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val user = UseCase.execute(retrofit.create(UserService::class.java).getUser(token)).data
                val permsChanged = loginManager.updateAccess(user.access)
                main.post { notify(token, AppUpdaterUserResult(permsChanged)) }
                val overdue = UseCase.execute(retrofit.create(MaintenanceService::class.java).getOverdue(token)).data
                main.post { notify(token, AppUpdaterUnreadMaintenanceResult(overdue)) }
                storeGroups(retrofit, token)
                storeDrivers(UseCase.execute(retrofit.create(DriversService::class.java).getDrivers(token)).data.drivers)
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    /** Keeps the user's vehicle groups and alert groups on the device, in place of the stored ones. */
    private fun storeGroups(retrofit: Retrofit, token: String?) {
        // Both lists are fetched before the transaction opens, so a failed request leaves the
        // stored groups untouched.
        val groups = UseCase.execute(retrofit.create(UserService::class.java).getGroups(token)).data.groups
        val alertGroups = UseCase.execute(retrofit.create(NotificationService::class.java).getAlertGroups(token)).data.groups
        val realm = Realm.getDefaultInstance()
        // One transaction, so readers see the old groups or the new, never none.
        realm.beginTransaction()
        realm.delete(CarGroup::class.java)
        groups.forEach { realm.copyToRealmOrUpdate(it) }
        realm.delete(AlertGroup::class.java)
        alertGroups.forEach { realm.copyToRealmOrUpdate(it) }
        realm.commitTransaction()
        realm.close()
    }

    /** Replaces the stored drivers, which the behaviour screens read. */
    private fun storeDrivers(drivers: List<Driver>) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.delete(DriverRealm::class.java)
        drivers.forEach { realm.copyToRealmOrUpdate(DriverRealm(it.id, it.name)) }
        realm.commitTransaction()
        realm.close()
    }

    private fun notify(token: String?, result: AppUpdaterResult) {
        latest = token to result
        listeners.forEach { it.onResult(result) }
    }
}
