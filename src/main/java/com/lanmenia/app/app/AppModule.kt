package com.lanmenia.app.app

import com.lanmenia.app.config.ApiConfig
import com.lanmenia.app.network.api.CarService
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

@Module
class AppModule(private val app: App) {

    @Provides
    @Singleton
    fun loginManager(): LoginManager = LoginManager(app)

    @Provides
    @Singleton
    fun retrofit(): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.getTimeoutSeconds(), TimeUnit.SECONDS)
            .readTimeout(ApiConfig.getTimeoutSeconds(), TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(ApiConfig.getBaseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @Provides
    @Singleton
    fun carDataUpdater(retrofit: Retrofit, loginManager: LoginManager): CarDataUpdaterLiveData =
        CarDataUpdaterLiveData(retrofit.create(CarService::class.java), loginManager)
}
