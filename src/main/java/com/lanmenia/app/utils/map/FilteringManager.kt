package com.lanmenia.app.utils.map

import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

/** Hands the items that pass its filter to the cluster manager, which draws them anew. */
abstract class FilteringManager<T : ClusterItem> {

    private var manager: ClusterManager<T>? = null

    /** The items that passed the filter last. */
    protected var shown: List<T> = emptyList()

    protected abstract fun filter(items: List<T>): List<T>

    fun setManager(manager: ClusterManager<T>) {
        this.manager = manager
    }

    fun setItems(items: List<T>) {
        shown = filter(items)
        manager?.apply {
            clearItems()
            addItems(shown)
            cluster()
        }
    }
}
