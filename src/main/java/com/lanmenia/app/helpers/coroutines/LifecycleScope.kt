/*
 * Keeps one scope per Lifecycle, made on first read and held in a weak map. Its SupervisorJob
 * keeps one failed child from cancelling the rest, and ON_DESTROY cancels the whole scope.
 */
package com.lanmenia.app.helpers.coroutines

import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.WeakHashMap

/**
 * Weak keys let a dropped Lifecycle be collected; every access holds this map's lock.
 */
private val scopes = WeakHashMap<Lifecycle, CoroutineScope>()

/** A scope on the main thread that is cancelled when the lifecycle is destroyed. */
val Lifecycle.lifecycleScope: CoroutineScope
    get() = synchronized(scopes) {
        scopes.getOrPut(this) {
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
            // Already destroyed: the scope is returned cancelled, so anything launched in it is
            // cancelled at once.
            if (currentState == Lifecycle.State.DESTROYED) scope.cancel()
            else addObserver(object : GenericLifecycleObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        removeObserver(this)
                        scope.cancel()
                    }
                }
            })
            scope
        }
    }
