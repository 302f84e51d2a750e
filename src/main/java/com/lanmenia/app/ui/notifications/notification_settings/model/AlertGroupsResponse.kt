/*
 * A response whose groups field lists AlertGroup records.
 */
package com.lanmenia.app.ui.notifications.notification_settings.model

import com.lanmenia.app.database.model.AlertGroup

class AlertGroupsResponse(val groups: List<AlertGroup>)
