/*
 * Reports whether the active network is connected; no active network gives false.
 */
package com.lanmenia.app.utils

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtil(private val context: Context) {

    fun isConnected(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
