package com.lanmenia.app.app

import com.lanmenia.app.ui.maintenance_detail.fragments.car.MDetailCarFragment
import com.lanmenia.app.ui.reset_password.ResetPasswordActivity
import com.lanmenia.app.utils.AppUpdater
import dagger.Component
import retrofit2.Retrofit
import javax.inject.Singleton

/**
 * The app's Dagger component: the session, the network, the updaters, and the screens that get
 * their fields injected.
 */
@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {

    fun getLoginManager(): LoginManager

    fun getRetrofit(): Retrofit

    fun getNetwork(): Network

    fun getCarDataUpdater(): CarDataUpdaterLiveData

    fun getAppUpdater(): AppUpdater

    fun inject(activity: ResetPasswordActivity)

    fun inject(fragment: MDetailCarFragment)
}
