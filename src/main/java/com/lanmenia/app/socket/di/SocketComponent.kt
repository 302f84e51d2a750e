/*
 * Dagger builds this component through factory(). create binds the context, request queue, Gson,
 * LoginManager and the SocketManager itself as instances, and inject fills SocketManager's
 * injected members from SocketModule's providers. Its @Singleton scope belongs to each component
 * instance, not to the process.
 */
package com.lanmenia.app.socket.di

import android.content.Context
import com.android.volley.RequestQueue
import com.google.gson.Gson
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.socket.SocketManager
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

/** The realtime socket's parts, one set for each SocketManager. */
@Singleton
@Component(modules = [SocketModule::class])
interface SocketComponent {

    fun inject(socketManager: SocketManager)

    @Component.Factory
    interface Factory {
        fun create(
            @BindsInstance context: Context,
            @BindsInstance requestQueue: RequestQueue,
            @BindsInstance gson: Gson,
            @BindsInstance preferences: LoginManager,
            @BindsInstance socketManager: SocketManager
        ): SocketComponent
    }

    companion object {
        fun factory(): Factory = DaggerSocketComponent.factory()
    }
}
