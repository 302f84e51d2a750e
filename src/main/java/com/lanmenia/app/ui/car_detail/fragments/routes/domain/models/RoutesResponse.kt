/*
 * Holds the drives and stops that the routes request returns.
 */
package com.lanmenia.app.ui.car_detail.fragments.routes.domain.models

class RoutesResponse(val routes: kotlin.collections.List<Route>)
