/*
 * Arguments for getBehaviorEvents; token may be null and is passed on unchanged.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map.model

class BehaviorEventsRequestValues(val userId: Int, val entityId: String, val start: String, val end: String, val token: String?)
