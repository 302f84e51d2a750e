package com.lanmenia.app.ui.reservations.domain.model

import com.google.android.gms.maps.model.LatLng

/** One vehicle as its dialog shows it. */
class ReservationCarDialogData(
    val thumb: String?,
    val state: String,
    val direction: Int,
    val carPos: LatLng,
    val icon: String,
    val number: String,
    val label: String
)
