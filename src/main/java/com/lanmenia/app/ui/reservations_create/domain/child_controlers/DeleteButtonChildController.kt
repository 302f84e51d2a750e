/*
 * Inflates a delete button for the reservation form and localises its label. Each click pushes
 * true into the delete subject the caller supplies. It holds no input, so getValue is always
 * empty, and getView hands the inflated view to the parent. A lifecycle observer disposes the
 * controller's CompositeDisposable on ON_STOP.
 */
package com.lanmenia.app.ui.reservations_create.domain.child_controlers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.AppCompatButton
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import draugiemgroup.mapon.R
import com.lanmenia.app.localisation.localize
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class DeleteButtonChildController(
    private val context: Context,
    private val parent: ViewGroup,
    deleteObservable: PublishSubject<Boolean>,
    lifeCycle: Lifecycle
) : BaseChildController() {

    /**
     * Inflated with attachToRoot false, so the parent's layout params apply but the view is not
     * added to the parent here.
     */
    private val view: View = LayoutInflater.from(context)
        .inflate(R.layout.reservations_child_button_delete, parent, false)


    val disposables = CompositeDisposable()

    init {
        view.findViewById<AppCompatButton>(R.id.bDelete).localize()
        view.findViewById<AppCompatButton>(R.id.bDelete).setOnClickListener {
            onDeleteClicked(
                deleteObservable,
                it
            )
        }
        // A CompositeDisposable cannot be reused once disposed: anything added to disposables
        // after ON_STOP is disposed at once.
        lifeCycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                disposables.dispose()
            }
        })
    }

    override fun getValue(): LinkedHashMap<String, String> = linkedMapOf()

    override fun getView(): View = view

    /**
     * PublishSubject does not replay, so only observers subscribed before the click receive the
     * true value.
     */
    private fun onDeleteClicked(
        deleteObservable: PublishSubject<Boolean>,
        button: View
    ) = deleteObservable.onNext(true)
}
