/*
 * Holds the inputs of one behaviour-detail request; the token may be null.
 */
package com.lanmenia.app.ui.behavior_detail.domain.model

class BehaviorDetailRequestValues(val driverId: Int, val token: String?, val start: String, val end: String, val language: String)
