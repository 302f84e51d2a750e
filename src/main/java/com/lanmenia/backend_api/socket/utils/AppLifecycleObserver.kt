package com.lanmenia.backend_api.socket.utils

import android.app.Activity
import android.app.Application
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LifecycleRegistry
import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Whether the app is in the foreground (any of its activities started), from the activity
 * callbacks that App registers: as a state, as a flow of changes and as a lifecycle that is
 * resumed in the foreground and paused and stopped in the background.
 */
@Singleton
class AppLifecycleObserver @Inject constructor() : LifecycleOwner, Application.ActivityLifecycleCallbacks {

    enum class AppState {
        FOREGROUND,
        BACKGROUND;

        fun isForeground() = this == FOREGROUND
    }

    private val registry = LifecycleRegistry(this)
    private val state = MutableStateFlow<AppState?>(null)
    private var startedActivities = 0

    override fun getLifecycle(): Lifecycle = registry

    fun foregroundState(): StateFlow<AppState?> = state

    /**
     * The current state, then each change. Collected on the main thread, where the app changes it,
     * so a collector starts once the code that made it has run.
     */
    fun lifecycleEvents(): Flow<AppState> = state.filterNotNull().flowOn(Dispatchers.Main)

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0) update(Lifecycle.State.RESUMED, AppState.FOREGROUND)
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) update(Lifecycle.State.CREATED, AppState.BACKGROUND)
    }

    /** The lifecycle first, so that its observers (such as the network's) are current when the state flows. */
    private fun update(lifecycleState: Lifecycle.State, appState: AppState) {
        registry.markState(lifecycleState)
        state.value = appState
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
