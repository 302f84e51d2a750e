/*
 * Inflates the save button row, which adds no values to the booking. The button's enabled state
 * follows homeObservable only while the lifecycle is started. Subscribing on start replays the
 * latest home from the BehaviorSubject, and clearing on stop drops the subscription. Presses emit
 * true on saveObservable for whatever listens to it.
 */
package com.lanmenia.app.ui.reservations_create.domain.child_controlers

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.gms.maps.model.LatLng
import draugiemgroup.mapon.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/** Save: it can be pressed only once a vehicle (its home object) is picked, and emits on saveObservable. */
class SaveButtonChildController(
    ctx: Context,
    parent: ViewGroup,
    saveObservable: PublishSubject<Boolean>,
    homeObservable: BehaviorSubject<Pair<Int, LatLng>>,
    lifecycle: Lifecycle,
    isFirst: Boolean,
    isLast: Boolean
) : BaseChildController() {

    private val view: View = LayoutInflater.from(ctx).inflate(R.layout.reservations_child_button_save, parent, false)
    private val disposable = CompositeDisposable()

    init {
        val button = view.findViewById<Button>(R.id.bSave)
        val margin = ctx.resources.getDimensionPixelSize(R.dimen.dp_10)
        // Only the first row of the form gets the 10dp margin on top, and only the last row gets
        // it at the bottom.
        view.setPadding(0, if (isFirst) margin else 0, 0, if (isLast) margin else 0)
        // The button stays disabled until homeObservable reports a home id other than -1, which is
        // what the vehicles row sends when no vehicle is picked.
        button.isEnabled = false
        button.setOnClickListener { saveObservable.onNext(true) }
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() {
                disposable.add(homeObservable.subscribe { button.isEnabled = it.first != -1 })
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                // clear, unlike dispose, leaves the CompositeDisposable usable for the next
                // ON_START.
                disposable.clear()
            }
        })
    }

    override fun getView(): View = view

    override fun getValue(): LinkedHashMap<String, String> = LinkedHashMap()
}
