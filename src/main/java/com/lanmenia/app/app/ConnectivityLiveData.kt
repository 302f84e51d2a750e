/*
 * Listens to connectivity broadcasts only while observed, and on each broadcast sets a new Model
 * from NetworkUtil.isConnected.
 */
package com.lanmenia.app.app

import android.arch.lifecycle.LiveData
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.lanmenia.app.utils.NetworkUtil

/**
 * Whether the device is online: a new Model for each connectivity broadcast while observed.
 */
class ConnectivityLiveData(private val context: Context) : LiveData<ConnectivityLiveData.Model>() {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // value can be set directly because a receiver registered without a handler runs on
            // the main thread.
            value = Model(NetworkUtil(this@ConnectivityLiveData.context).isConnected())
        }
    }

    override fun onActive() {
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onInactive() {
        // This pairs with onActive, so the receiver is registered at most once at a time.
        context.unregisterReceiver(receiver)
    }

    class Model(private val connected: Boolean?) {
        fun isConnected(): Boolean? = connected
    }
}
