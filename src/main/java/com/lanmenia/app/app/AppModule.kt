/*
 * Builds the objects that AppComponent hands out. Each @Singleton provider runs once per
 * component, while context() simply returns the Application. The vehicle updater is made from this
 * graph's own Retrofit, LoginManager and AppUpdater.
 */
package com.lanmenia.app.app

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.google.gson.Gson
import com.lanmenia.app.config.ApiConfig
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.utils.AppUpdater
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

@Module
class AppModule(private val app: App) {

    @Provides
    @Singleton
    fun loginManager(): LoginManager = LoginManager(app)

    @Provides
    fun context(): Context = app

    /** What Volley.newRequestQueue makes, without its path for old Android that needs Apache's HttpClient. */
    @Provides
    @Singleton
    fun requestQueue(): RequestQueue =
        RequestQueue(DiskBasedCache(File(app.cacheDir, "volley")), BasicNetwork(HurlStack())).apply { start() }

    /**
     * This Gson is separate from the one the Retrofit converter uses, because
     * GsonConverterFactory.create() makes its own.
     */
    @Provides
    @Singleton
    fun gson() = Gson()

    @Provides
    @Singleton
    fun retrofit(): Retrofit {
        // The connect and read timeouts both come from ApiConfig and are given in seconds.
        val client = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.getTimeoutSeconds(), TimeUnit.SECONDS)
            .readTimeout(ApiConfig.getTimeoutSeconds(), TimeUnit.SECONDS)
            .build()
        // Response bodies are converted with Gson, and every relative path is resolved against
        // ApiConfig's base URL.
        return Retrofit.Builder()
            .baseUrl(ApiConfig.getBaseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * The lambda runs checkForUpdate after every poll, on the updater's executor thread rather
     * than the main thread.
     */
    @Provides
    @Singleton
    fun carDataUpdater(retrofit: Retrofit, loginManager: LoginManager, appUpdater: AppUpdater): CarDataUpdaterLiveData =
        CarDataUpdaterLiveData(retrofit.create(CarService::class.java), loginManager) { appUpdater.checkForUpdate(retrofit, loginManager) }
}
