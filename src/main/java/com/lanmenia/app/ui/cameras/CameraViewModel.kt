package com.lanmenia.app.ui.cameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.exoplayer2.PlaybackException
import com.lanmenia.app.ui.cameras.CameraViewModel.QualityType.HQ
import com.lanmenia.app.ui.cameras.CameraViewModel.QualityType.LQ
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.CameraMapped
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import usecases.GetCameraUrlUseCase
import usecases.GetCameraUrlUseCase.CameraParams
import usecases.StopCameraStreamUseCase

/**
 * Camera player as a view model
 */
class CameraViewModel(
    private val getCameraUrl: GetCameraUrlUseCase,
    private val stopCameraStream: StopCameraStreamUseCase
) : ViewModel() {

    //region Properties
    private var cameraParams: CameraParams? = null

    private val urlState = MutableStateFlow<String?>(null)
    val url: StateFlow<String?> = urlState // hot flow URL

    private val errorEvents = MutableSharedFlow<String>()
    val errors: SharedFlow<String> = errorEvents // hot flow of errors

    private val retryEvents = MutableSharedFlow<Int>()
    val retries: SharedFlow<Int> = retryEvents // hot flow retry count

    private val errorCount = MutableStateFlow(0)

    private var quality: QualityType = HQ
    private val qualityTitleState = MutableStateFlow(quality.title)
    val qualityTitle: StateFlow<String> = qualityTitleState
    //endregion

    //region Public methods
    fun toggleQuality() {
        when (quality) {
            LQ -> HQ.also { quality = it }.also { qualityTitleState.value = it.title }
            HQ -> LQ.also { quality = it }.also { qualityTitleState.value = it.title }
        }.also {
            // The new quality only reaches the player once a fresh URL is fetched.
            cameraParams?.setQuality(quality.value)
            fetchUrl()
        }
    }

    /**
     * Load camera
     */
    fun loadCamera(camera: CameraMapped?) {
        camera?.let {
            cameraParams = CameraParams(
                camera.id,
                camera.integrationId,
                camera.channelId,
                camera.type,
                1,
            )
            initRetryFlow()
            fetchUrl()
        }
    }

    /**
     * Close camera onDestroy
     */
    fun onDestroy() {
        cameraParams?.let {
            stopCameraStream.execute(it) {}
        }
    }

    /**
     * Connected to internet of loose connection
     *
     * @param connected - boolean to describe connection
     */
    fun onConnectionChanged(connected: Boolean) {
        // Zeroing errorCount lets the player retry a full MAX_ERRORS times again.
        if (connected) resetErrorCount()
    }

    /**
     * Some error from player occurred
     */
    fun onPlayerError(error: PlaybackException) {
        val code = error.errorCode
        // Codes 1003 and 2002 skip retries and are reported at once; other errors raise errorCount
        // until it reaches MAX_ERRORS.
        if (errorCount.value < MAX_ERRORS
            && code != 1003
            && code != 2002
        ) {
            errorCount.value++
            return
        }
        resetErrorCount()
        onError(error.errorCode.toString() + " " + error.localizedMessage)
    }
    //endregion

    //region Private methods
    /**
     * Get URL of video stream
     */
    private fun fetchUrl() {
        retryCount++
        viewModelScope.launch {
            // Requires loadCamera with a non-null camera first, or this throws.
            getCameraUrl.execute(cameraParams!!) {
                it.handle(
                    ::onUrl,
                ) { error ->
                    when {
                        // A failure fetches again until retryCount exceeds 1; then it is zeroed
                        // and the error is emitted. A fetched URL zeroes it too (onUrl).
                        retryCount > 1 -> {
                            retryCount = 0
                            onError(error)
                        }
                        else -> fetchUrl()
                    }
                }
            }
        }
    }

    private var retryCount = 0

    /**
     * Init logic to letting retry play with timeouts.
     */
    private fun initRetryFlow() = viewModelScope.launch {
        var lastEmitTimestamp = 0L
        // Zero is skipped, so a reset emits no retry. Retries are spaced at least 1 s apart: one
        // 300 ms after the last waits 700 ms.
        errorCount.filterNot { it == 0 }.onEach {
            val now = System.currentTimeMillis()
            val delta = now - lastEmitTimestamp
            lastEmitTimestamp = now
            when {
                delta < 1_000L -> delay(1_000L - delta)
                else -> Unit
            }
        }.collect { retryEvents.emit(it + 1) }
    }

    /**
     * When some error occurs emit it to errors
     */
    private fun onError(error: String) {
        // emit suspends, so it runs in a coroutine; with no collector the error is dropped.
        viewModelScope.launch { errorEvents.emit(error) }
    }

    /**
     * Update URL to state
     */
    private fun onUrl(new: String) {
        retryCount = 0
        urlState.value = new
    }

    /**
     * Reset error count
     */
    private fun resetErrorCount() {
        errorCount.value = 0
    }
    //endregion

    companion object {
        private const val MAX_ERRORS = 10
    }

    enum class QualityType(val value: Int, val title: String) {
        LQ(0, "LQ"),
        HQ(1, "HQ"),
    }
}
