/*
 * Defines the common base type for results that an app-updater step hands back.
 */
package com.lanmenia.app.ui.car_detail.domain.model

abstract class AppUpdaterResult
