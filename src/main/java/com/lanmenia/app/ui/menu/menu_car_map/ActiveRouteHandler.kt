/*
 * Wraps a CarMapFragment as a one-argument function of GetActiveRe, named as its handleActiveRoute
 * method. Each call passes the route to CarMapFragment.onActiveRoute for that fragment.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import com.lanmenia.app.sdk.socket.routes.struct.GetActiveRe

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ActiveRouteHandler(target: Any?) :
    FunctionReferenceImpl(
        1,
        target,
        CarMapFragment::class.java,
        "handleActiveRoute",
        "handleActiveRoute(Lcom/lanmenia/app/sdk/socket/routes/struct/GetActiveRe;)V",
        0
    ),
    ((GetActiveRe) -> Unit) {
    override fun invoke(getActiveRe: GetActiveRe) {
        CarMapFragment.onActiveRoute(receiver as CarMapFragment, getActiveRe)
    }
}
