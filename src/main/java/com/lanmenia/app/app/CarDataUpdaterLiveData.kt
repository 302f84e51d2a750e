package com.lanmenia.app.app

import android.arch.lifecycle.LiveData
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The user's vehicles, fetched from the server every 30 seconds while started, each fetch followed by
 * checkForUpdate (the user's access and overdue maintenance). A failed fetch publishes the throwable
 * with an empty list.
 */
class CarDataUpdaterLiveData(
    private val carService: CarService,
    private val loginManager: LoginManager,
    private val checkForUpdate: () -> Unit
) : LiveData<CarDataWrapper>() {

    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var polling: ScheduledFuture<*>? = null

    /** Starting while already polling changes nothing. */
    @Synchronized
    fun start() {
        if (polling == null) {
            polling = executor.scheduleWithFixedDelay(this::update, 0, 30, TimeUnit.SECONDS)
        }
    }

    @Synchronized
    fun stop() {
        polling?.cancel(false)
        polling = null
    }

    private fun update() {
        postValue(
            try {
                CarDataWrapper(UseCase.execute(carService.getCars(loginManager.getToken())).data.units, null)
            } catch (e: Exception) {
                CarDataWrapper(emptyList(), e)
            }
        )
        checkForUpdate()
    }
}
