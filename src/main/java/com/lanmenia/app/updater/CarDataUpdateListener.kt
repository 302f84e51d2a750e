/*
 * AppUpdater calls onResult on the main thread with each result.
 */
package com.lanmenia.app.updater

import com.lanmenia.app.ui.car_detail.domain.model.AppUpdaterResult

interface CarDataUpdateListener {
    fun onResult(result: AppUpdaterResult)
}
