/*
 * Memberless base type shared by the reservation list item classes.
 */
package com.lanmenia.app.ui.reservations_create.domain.model

abstract class ReservationListItem
