package com.lanmenia.app.config

import com.lanmenia.app.app.App
import draugiemgroup.mapon.R

/**
 * Where the app's server is and how long a request may wait for it.
 */
object ApiConfig {

    /** The api.base.url system property, else the api_base_url setting. */
    fun getBaseUrl(): String = System.getProperty("api.base.url") ?: App.getInstance().getString(R.string.api_base_url)

    /** The places.base.url system property, else the places_base_url setting. */
    fun getPlacesBaseUrl(): String = System.getProperty("places.base.url") ?: App.getInstance().getString(R.string.places_base_url)

    fun getTimeoutSeconds(): Long = 30
}
