/*
 * Wraps a nullable Overdue value as one kind of AppUpdaterResult.
 */
package com.lanmenia.app.ui.car_detail.domain.model

import com.lanmenia.app.ui.menu.domain.model.Overdue

class AppUpdaterUnreadMaintenanceResult(val overdue: Overdue?): AppUpdaterResult()
