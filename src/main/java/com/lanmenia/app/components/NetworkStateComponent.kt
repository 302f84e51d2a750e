/*
 * Turns the system's connectivity-change broadcasts into a stream of Int codes, and does this only
 * while the given lifecycle is resumed. The init block adds the broadcast action to the filter and
 * attaches the observer. On resume the observer registers the inner receiver, and on pause it
 * unregisters it. Each broadcast emits connectedId or disconnectedId on a PublishSubject, which is
 * exposed as connectionEvents.
 */
package com.lanmenia.app.components

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

class NetworkStateComponent(private val lifecycle: Lifecycle, val context: Context) {

    companion object {
        /**
         * The two codes carried by connectionEvents: 101 when an active network exists and 102
         * when none does.
         */
        val connectedId = 101
        val disconnectedId = 102
    }

    private val intentFilter = IntentFilter()
    private val receiver = ConnectivityReceiver()

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val connectivityManager = context?.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Any non-null active network info counts as connected, so the event does not check
            // whether that network is fully up.
            if (connectivityManager.activeNetworkInfo != null) {
                Timber.d("onConnected")
                connectionSubject.onNext(connectedId)
            } else {
                Timber.d("onConnectionLost")
                connectionSubject.onNext(disconnectedId)
            }
        }
    }

    private val lifeCycleObserver = object : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume(){
            Timber.d("onResume, registering")
            context.registerReceiver(receiver, intentFilter)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause(){
            Timber.d("onPause, unregistering")
            context.unregisterReceiver(receiver)
        }

    }

    /**
     * A PublishSubject replays nothing, so a new subscriber sees only the changes broadcast after
     * it subscribes.
     */
    private val connectionSubject: PublishSubject<Int> = PublishSubject.create()

    init {
        // The action must be in the filter before the first ON_RESUME registers the receiver.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        lifecycle.addObserver(lifeCycleObserver)
    }

    val connectionEvents: Observable<Int>
        get() = connectionSubject
}
