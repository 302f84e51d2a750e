package com.lanmenia.app.utils

import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty

/** A holder's view by id, looked up on first use. */
fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> {
    val view by lazy { itemView.findViewById<V>(id) }
    return ReadOnlyProperty { _, _ -> view }
}
