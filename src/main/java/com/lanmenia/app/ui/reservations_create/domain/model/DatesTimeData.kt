/*
 * Holds a display text paired with a whole number of seconds.
 */
package com.lanmenia.app.ui.reservations_create.domain.model

class DatesTimeData(val text: String, val seconds: Int)
