/*
 * List item that carries a BehaviorSubject holding the current list of selected addresses.
 */
package com.lanmenia.app.ui.reservations_create.domain.model

import io.reactivex.subjects.BehaviorSubject

class DestinationsReservationsListItem(val addedDestinations: BehaviorSubject<MutableList<SelectedAddress>>): ReservationListItem()
