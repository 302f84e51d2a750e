/*
 * Extends RecyclerView to ask a listener for more items as the user nears the end of the list.
 * Every scroll event and every lifecycle start run checkLoadMore. It calls the listener once and
 * then stays silent until setLoading(false) clears the flag, or for good while endlessDisabled is
 * true. Requires a LinearLayoutManager.
 */
package com.lanmenia.app.ui.car_detail.fragments.alerts.custom

import android.content.Context
import android.util.AttributeSet

import android.arch.lifecycle.Lifecycle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import listeners.OnLoadMoreListener

class EndlessRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    var onLoadMoreListener: OnLoadMoreListener? = null

    /**
     * Set on each request and cleared only through setLoading, so a burst of scroll events yields
     * a single request per page.
     */
    private var loading = false
    /**
     * How many positions before the end a load is requested.
     */
    var visibleThreshold = 2
    var lastVisibleItem: Int = 0
    var totalItemCount = 0

    var endlessDisabled = false

    private val lifecycleObserver = EndlessRecyclerViewLifecycleObserver(this)

    init {
        registerScrollListener()
    }

    fun setListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    // Asks the listener for more items once the last visible item is within the threshold of the end
    private fun checkLoadMore() {
        totalItemCount = layoutManager?.itemCount ?: 0

        lastVisibleItem = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // With 20 items and a threshold of 2, last visible position 18 gives 20 <= 20, so a load
        // starts; position 17 gives 20 <= 19 and does nothing.
        if (!endlessDisabled && !loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
            loading = true
            onLoadMoreListener?.onLoadMore()
        }
    }

    private fun registerScrollListener() {
        this.addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                triggerLoadCheck(this@EndlessRecyclerView)
            }
        })
    }

    /**
     * After this call, each ON_START rechecks the list and each ON_STOP clears the loading flag.
     */
    fun setLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(
            lifecycleObserver
        )
    }

    companion object {
        fun triggerLoadCheck(view: EndlessRecyclerView) {
            view.checkLoadMore()
        }
    }
}
