/*
 * Supplies SocketComponent with a single OkHttpClient and a single SocketConnectionHelper per
 * component, the helper built from the bound SocketManager, the lifecycle observer and a
 * ConnectivityHelper. The lifecycle observer and the socket repository come from the app component
 * by casting the bound Context to App. The factory must therefore receive the App itself, or the
 * cast throws. Those two providers are unscoped, so each injection asks the app component again.
 */
package com.lanmenia.app.socket.di

import android.content.Context
import com.lanmenia.app.app.App
import com.lanmenia.app.socket.SocketManager
import com.lanmenia.backend_api.socket.SocketConnectionHelper
import com.lanmenia.backend_api.socket.utils.AppLifecycleObserver
import com.lanmenia.backend_api.socket.utils.ConnectivityHelper
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import javax.inject.Singleton

@Module
class SocketModule {

    @Provides
    @Singleton
    fun client() = OkHttpClient()

    /** The app's, which follows its activities from the start. */
    @Provides
    fun appLifecycleObserver(context: Context) = (context as App).getAppComponent().getAppLifecycleObserver()

    /** The app's, where the live map observes the socket's events. */
    @Provides
    fun socketRepository(context: Context) = (context as App).getAppComponent().getSocketRepository()

    @Provides
    @Singleton
    fun socketConnectionHelper(
        socketManager: SocketManager,
        appLifecycleObserver: AppLifecycleObserver,
        connectivityHelper: ConnectivityHelper
    ) = SocketConnectionHelper(socketManager, appLifecycleObserver, connectivityHelper)
}
