/*
 * Holds the favorite flag the server returns for a car.
 */
package com.lanmenia.app.ui.car_detail.domain.model

class FavouriteResponse(val favorite: Boolean)
