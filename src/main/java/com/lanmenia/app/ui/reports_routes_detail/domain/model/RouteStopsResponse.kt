package com.lanmenia.app.ui.reports_routes_detail.domain.model

import com.google.gson.annotations.SerializedName

/** A page of stops; hasMore tells whether another page follows. */
class RouteStopsResponse(val stops: List<RouteStopItemData>, @SerializedName("has_more") val hasMore: Boolean)
