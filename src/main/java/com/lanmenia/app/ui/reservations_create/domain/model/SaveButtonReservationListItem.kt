/*
 * List item carrying a PublishSubject of Boolean save events and a BehaviorSubject of an Int and
 * LatLng pair. The PublishSubject delivers only values emitted after subscribing. The
 * BehaviorSubject replays its latest value. isFirst and isLast mark the item's position.
 */
package com.lanmenia.app.ui.reservations_create.domain.model

import com.google.android.gms.maps.model.LatLng
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import kotlin.Pair

class SaveButtonReservationListItem(val saveObservable: PublishSubject<Boolean>,
                                    val homeObservable: BehaviorSubject<Pair<Int, LatLng>>,
                                    val isLast: Boolean,
                                    val isFirst: Boolean): ReservationListItem()
