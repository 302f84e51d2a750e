/*
 * Holds the unread alert count that the server returns as alerts_unread.
 */
package com.lanmenia.app.ui.notifications.menu.domain.holder

import com.google.gson.annotations.SerializedName

class SetAlertsReadResponse(@SerializedName("alerts_unread") val alertsUnread: Int)
