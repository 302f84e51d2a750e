package com.lanmenia.app.interfaces

import android.view.View

/** A row's click, with the row's view that a screen transition grows out of. */
interface ContainerClickListener {
    fun onContainerClick(id: String, view: View)
}
