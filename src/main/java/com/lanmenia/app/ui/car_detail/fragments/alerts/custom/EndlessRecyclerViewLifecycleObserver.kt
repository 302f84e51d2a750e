/*
 * Links an EndlessRecyclerView to a lifecycle. On start it rechecks for more items without waiting
 * for a scroll; on stop it clears the loading flag, so the next start can request again.
 */
package com.lanmenia.app.ui.car_detail.fragments.alerts.custom

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent

class EndlessRecyclerViewLifecycleObserver internal constructor(private val view: EndlessRecyclerView) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        EndlessRecyclerView.triggerLoadCheck(view)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        view.setLoading(false)
    }
}
