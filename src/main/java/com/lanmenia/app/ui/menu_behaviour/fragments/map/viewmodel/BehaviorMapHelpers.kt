package com.lanmenia.app.ui.menu_behaviour.fragments.map.viewmodel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import com.google.android.gms.maps.GoogleMap
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.MetricsResponse
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import logging.log.Logger

// The behaviour map's small helpers: camera and button callbacks, and the map padding animation.

class AnimateCallback : GoogleMap.CancelableCallback {
    override fun onFinish() {}

    override fun onCancel() {}
}

/** Leaves the button's own move to the user's location. */
object MyLocationButtonClickListener : GoogleMap.OnMyLocationButtonClickListener {
    override fun onMyLocationButtonClick(): Boolean = false
}

/** Hands each animated padding value on. */
class AnimatorUpdate(private val subject: PublishSubject<Int>) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) = subject.onNext(animation.animatedValue as Int)
}

/** Ends the padding stream when its animation ends. */
class AnimatorEnd(private val subject: PublishSubject<Int>) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = subject.onComplete()
}

/** Pairs a top padding with a bottom one. */
object PaddingZip : BiFunction<Int, Int, Pair<Int, Int>> {
    override fun apply(top: Int, bottom: Int): Pair<Int, Int> = Pair(top, bottom)
}

class PaddingSubscriber(private val map: GoogleMap) : Consumer<Pair<Int, Int>> {
    override fun accept(padding: Pair<Int, Int>) = map.setPadding(0, padding.first, 0, padding.second)
}

class MetricCallback : UseCase.UseCaseCallback<ApiResponse<MetricsResponse>> {
    override fun onSuccess(response: ApiResponse<MetricsResponse>) = Logger.debug("behavior metrics: ${response.data.metrics.size}")

    override fun onError(t: Throwable) = Logger.error(t)
}
