/*
 * Declares the Dagger graph built from AppModule and MessagingModule. Its provision methods hand
 * out objects such as LoginManager, Retrofit, the Volley queue and the vehicle updater. Its inject
 * methods fill the @Inject fields of the listed activities, fragments and services.
 */
package com.lanmenia.app.app

import android.content.Context
import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.lanmenia.app.feature.messaging.conversation.ConversationActivity
import com.lanmenia.app.feature.messaging.conversation.NewConversationActivity
import com.lanmenia.app.feature.messaging.conversations.ConversationsFragment
import com.lanmenia.app.feature.messaging.di.MessagingModule
import com.lanmenia.app.push.FirebaseMessageStoreService
import com.lanmenia.app.push.MyFirebaseInstanceIDService
import com.lanmenia.app.push.MyFirebaseMessagingService
import com.lanmenia.app.socket.SocketRepository
import com.lanmenia.app.ui.menu.menu_car_map.CarMapFragment
import com.lanmenia.app.ui.menu.menu_car_map.MapMarkersLiveData
import com.lanmenia.app.ui.menu_behaviour.fragments.map.BehaviorMapFragment
import com.lanmenia.app.ui.menu_settings.SettingsFragment
import com.lanmenia.app.ui.reservations.ReservationsFragment
import com.lanmenia.app.ui.maintenance_detail.fragments.car.MDetailCarFragment
import com.lanmenia.app.ui.reset_password.ResetPasswordActivity
import com.lanmenia.app.ui.settings_groups.SettingsCarGroupsActivity
import com.lanmenia.app.ui.settings_notification.NotificationSettingsActivity
import com.lanmenia.app.ui.settings_problem.ReportProblemActivity
import com.lanmenia.app.utils.AppUpdater
import com.lanmenia.backend_api.socket.utils.AppLifecycleObserver
import dagger.Component
import retrofit2.Retrofit
import javax.inject.Singleton

/**
 * The app's Dagger component: the session, the network, the updaters, and the screens that get
 * their fields injected.
 */
@Singleton
@Component(modules = [AppModule::class, MessagingModule::class])
interface AppComponent {

    fun getLoginManager(): LoginManager

    fun getRetrofit(): Retrofit

    fun getNetwork(): Network

    /**
     * This is the polling vehicle updater, which App.initUpdaters starts.
     */
    fun getCarDataUpdater(): CarDataUpdaterLiveData

    fun getAppUpdater(): AppUpdater

    /**
     * This is bound by AppModule.context(), which returns the Application and never an activity.
     */
    val context: Context

    fun getRequestQueue(): RequestQueue

    fun getGson(): Gson

    /**
     * App registers this observer for activity lifecycle callbacks in its onCreate.
     */
    fun getAppLifecycleObserver(): AppLifecycleObserver

    fun getSocketRepository(): SocketRepository

    fun getMapMarkers(): MapMarkersLiveData

    /**
     * Each inject method fills the members of the exact type it declares, so a subclass needs its
     * own method or its own fields stay unset.
     */
    fun inject(activity: ResetPasswordActivity)

    fun inject(fragment: ConversationsFragment)

    fun inject(activity: ConversationActivity)

    fun inject(activity: NewConversationActivity)

    fun inject(fragment: SettingsFragment)

    fun inject(activity: SettingsCarGroupsActivity)

    fun inject(activity: NotificationSettingsActivity)

    fun inject(activity: ReportProblemActivity)
    fun inject(fragment: ReservationsFragment)

    fun inject(fragment: BehaviorMapFragment)

    fun inject(service: MyFirebaseMessagingService)

    fun inject(service: FirebaseMessageStoreService)

    fun inject(service: MyFirebaseInstanceIDService)

    fun inject(fragment: MDetailCarFragment)

    fun inject(fragment: CarMapFragment)
}
