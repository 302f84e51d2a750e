package com.lanmenia.app.ui.car_detail.fragments.currently.domain.model

/** A vehicle's relay; its type tells an engine block from a plain switch. */
class Relay {
    companion object {
        const val TYPE_BASIC = "basic"
        const val TYPE_ENGINE = "engine"
    }
}
