/*
 * Wraps a CarMapFragment as a Boolean callback named toggleLoader, which forwards each show flag
 * to that fragment's onLoaderToggle.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoaderToggleHandler(target: Any?) :
    FunctionReferenceImpl(
        1,
        target,
        CarMapFragment::class.java,
        "toggleLoader",
        "toggleLoader(Z)V",
        0
    ),
    ((Boolean) -> Unit) {
    override fun invoke(show: Boolean) {
        (receiver as CarMapFragment).onLoaderToggle(show)
    }
}
