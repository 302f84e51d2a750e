/*
 * List item with optional starting title text that may be null.
 */
package com.lanmenia.app.ui.reservations_create.domain.model

class TitleReservationsListItem(val initialText: String?): ReservationListItem()
