/*
 * Sends the reset-password screen's open and reset events to App.trackEvent, each under its event
 * name with the "value" entry of its bundle.
 */
package analytics

import com.lanmenia.app.analytics.AnalyticsEvent
import com.lanmenia.app.app.App
import javax.inject.Inject

/**
 * The login screens' analytics events.
 */
class LoginAnalytics @Inject constructor() {

    fun trackScreenStart() = track(AnalyticsEvent.LOGIN_RESET_PASSWORD_OPEN_VIEW)

    fun trackResetRequest() = track(AnalyticsEvent.LOGIN_RESET_PASSWORD_RESET)

    private fun track(event: AnalyticsEvent) = App.getInstance().trackEvent(event.eventName, event.bundle.getValue("value"))
}
