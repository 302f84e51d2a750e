package com.lanmenia.app.ui.reservations.domain.table.model

import android.support.annotation.StringRes

/** The hour labels over the table. */
class ColumnHeaderModel(val labels: List<String>)

/** A row header: a vehicle or the line before the vehicles that can't be booked. */
open class RowHeaderModel(val id: String)

class RowHeaderCar(id: String, val plates: String, val label: String, val thumb: String?, val icon: String?, val atHome: Boolean) :
    RowHeaderModel(id)

class RowHeaderSeparator(id: String) : RowHeaderModel(id)

/** One row's day: its bookings, how it is drawn, its vehicle (-1 for none) and a title in place of bookings. */
class CellModel(
    val data: List<ReservationsCellViewData>,
    val config: ReservationsCellViewConfig,
    val carId: Int,
    @StringRes val titleRes: Int?
)
