package com.lanmenia.app.ui.car_detail.fragments.routes.domain.models

import java.io.Serializable

/** Where an event happened. */
class Location : Serializable {
    var lat: Double = 0.0
    var lng: Double = 0.0
}
