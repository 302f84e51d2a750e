package com.lanmenia.app.interfaces

import com.lanmenia.app.ui.menu_car_map.domain.model.Detail

/** The vehicle chosen in a CarChooseDialog, or none. */
interface CarChooseDialogResult {
    fun onResult(data: Detail)
    fun onCancelled()
}
