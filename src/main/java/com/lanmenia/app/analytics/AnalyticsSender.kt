package com.lanmenia.app.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Records analytics events, each under its name with its parameters. */
class AnalyticsSender(private val analytics: FirebaseAnalytics) {

    fun send(event: AnalyticsEvent) {
        analytics.logEvent(event.eventName, Bundle().apply { event.bundle.forEach { (key, value) -> putString(key, value) } })
    }
}
