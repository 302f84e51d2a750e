/*
 * Base class for a form field controller that reads and writes a shared map of field values held
 * in a BehaviorSubject, and listens to a shared map of error messages. In init it subscribes to
 * the error subject on the main thread and passes each change for this field's key to onError.
 * setValue changes the current map and emits it again on the values subject, so every subscriber
 * sees the update. The one CompositeDisposable ends the subscription at ON_DESTROY of
 * viewLifecycle, or earlier through onItemRemoved.
 */
package com.lanmenia.app.ui.maintenance_add.child_controller

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.view.View
import com.lanmenia.app.ui.maintenance_add.model.MaintenanceField
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import logging.log.Logger

abstract class BaseChildController(val values: BehaviorSubject<LinkedHashMap<String, String>>?,
                                          val errorsObservable: BehaviorSubject<HashMap<String, String>>?,
                                          val viewLifecycle: Lifecycle?)
{
    val disposable : CompositeDisposable

    /**
     * Starts empty, so an error map without this field's key does not call onError at first.
     */
    private var currentErrorMessage : String

    abstract fun update(maintenanceField: MaintenanceField)

    abstract fun getKey(): String

    abstract fun onError(error: String)

    init {
        disposable = CompositeDisposable()
        currentErrorMessage = ""

        // Everything held in disposable stops at ON_DESTROY, so errors still show after the form
        // returns from the background. A disposed CompositeDisposable also disposes anything added
        // later.
        viewLifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                disposable.dispose()
                Logger.debug("disposed!")
            }
        })

        errorsObservable
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe{checkErrors(it)}
                ?.let { disposable.add(it) }
    }

    /**
     * With no subjects or lifecycle, hasKey is false, getValue is null and setValue writes into a
     * new map that is not kept.
     */
    constructor() : this(null, null, null)

    /**
     * Ends the error subscription when the field leaves the form, before any ON_DESTROY.
     */
    fun onItemRemoved() {
        disposable.dispose()
    }

    private fun currentValues() = values?.value ?: LinkedHashMap()

    abstract fun getView(): View

    fun hasKey(key: String) =
        currentValues().containsKey(key)

    // Errors for this field arrive under "<key>_error"; only changes are forwarded
    private fun checkErrors(data: HashMap<String, String>?) {
        data ?: return
        val key = getKey()
        // A missing entry counts as an empty message, so a cleared error reaches onError as an
        // empty string.
        val errorMessage = data["${key}_error"] ?: ""
        if (currentErrorMessage != errorMessage) {
            currentErrorMessage = errorMessage
            onError(currentErrorMessage)
        }
    }

    fun getValue(key: String) =
        currentValues().get(key)

    fun setValue(key: String, value: String) {
        if (hasKey(key)) {
            // An absent key always gets written, even when the new value is empty; an equal value
            // returns without emitting.
            if ((getValue(key) ?: "") == value) {
                return
            }
        }
        Logger.debug("setting value for ${key} ${value}")
        val data = currentValues()
        data[key] = value
        values?.onNext(data)
    }
}
