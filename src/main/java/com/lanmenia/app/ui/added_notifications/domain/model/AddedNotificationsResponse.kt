/*
 * Wraps the server's list of alerts, each of this package's List type.
 */
package com.lanmenia.app.ui.added_notifications.domain.model

class AddedNotificationsResponse(val alerts: kotlin.collections.List<List>)
