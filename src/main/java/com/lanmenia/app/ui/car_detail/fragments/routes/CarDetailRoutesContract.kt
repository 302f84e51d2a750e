/*
 * Declares both sides of the Routes tab. The view exposes resources, the full-screen toggle, the
 * list, the loader, toasts and dialogs, and the presenter receives period changes, the map and
 * lifecycle calls. setPresenter hands the view its presenter, and isActive lets the presenter skip
 * a view that is gone.
 */
package com.lanmenia.app.ui.car_detail.fragments.routes

import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.StringRes
import com.google.android.gms.maps.GoogleMap
import com.lanmenia.app.adapter.RoutesAdapter
import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.RouteParent
import java.util.Calendar

/** The Routes tab as its presenter drives it. */
interface CarDetailRoutesContractView {
    /**
     * These pass methods let the presenter read strings, colours and dimensions without holding a
     * context.
     */
    fun passString(@StringRes stringRes: Int): String
    fun passColor(@ColorRes colorRes: Int): Int
    fun passDimension(@DimenRes dimenRes: Int): Float
    fun passDimensionPixelSize(@DimenRes dimenRes: Int): Int
    fun toggleFullScreen(isFullScreen: Boolean)
    fun setAdapterData(parentList: List<RouteParent>)
    fun collapseBottomSheet()
    fun setDateText(text: String)
    fun enableRight(enable: Boolean)
    fun toggleLoader(show: Boolean)
    fun showToast(@StringRes stringRes: Int)
    fun showToastMessage(title: String)
    fun setPresenter(presenter: CarDetailRoutesContractPresenter)
    /**
     * The presenter checks this before it touches the view from an answer that arrives later.
     */
    fun isActive(): Boolean
    fun showShareLocationDialog(lat: String, lng: String, label: String)
    fun showCalendar(startDate: Calendar, endDate: Calendar)
    fun logout()
}

/** Loads a car's routes of a period onto the map and into the list. */
interface CarDetailRoutesContractPresenter {
    /**
     * Each load method takes both ends of the new period, already computed by the caller.
     */
    fun loadPrevious(from: Calendar, to: Calendar)
    fun loadNext(from: Calendar, to: Calendar)
    fun loadPeriod(from: Calendar, to: Calendar)
    fun openCalendar()
    fun adapterListener(): RoutesAdapter.Listener
    fun mapReady(googleMap: GoogleMap)
    fun resume()
    fun destroy()
}
