package com.lanmenia.app.utils.extensions

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.OnLifecycleEvent
import android.os.Bundle
import android.support.v4.app.Fragment

/** Hands each value of the live data to the action while this owner is started. */
@Suppress("UNCHECKED_CAST")
fun <T> LifecycleOwner.observeLiveData(liveData: LiveData<T>, action: (T) -> Unit) =
    liveData.observe(this, Observer { action(it as T) })

/** A text for the user: the app's texts already come in the user's language. */
fun Fragment.translate(text: String): String = text

private val resultListeners = HashMap<String, (String, Bundle) -> Unit>()

/** Hears, while this fragment lives, the results that setFragmentResult sends under the key. */
fun Fragment.setFragmentResultListener(requestKey: String, listener: (String, Bundle) -> Unit) {
    resultListeners[requestKey] = listener
    lifecycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            if (resultListeners[requestKey] === listener) resultListeners.remove(requestKey)
        }
    })
}

/** Sends the result to the fragment that listens under the key; with none listening it is dropped. */
fun Fragment.setFragmentResult(requestKey: String, result: Bundle) {
    resultListeners[requestKey]?.invoke(requestKey, result)
}
