package com.lanmenia.app.utils

import android.animation.Animator
import android.view.View

/** Fades a view in or out; the visibility given is set before fading in, or after fading out. */
object ViewAnimationUtils {

    fun showView(view: View, visibility: Int, listener: Animator.AnimatorListener?) {
        view.visibility = visibility
        view.animate().alpha(1f).setListener(listener)
    }

    fun hideView(view: View, visibility: Int, listener: Animator.AnimatorListener?) {
        view.animate().alpha(0f).setListener(listener).withEndAction { view.visibility = visibility }
    }
}
