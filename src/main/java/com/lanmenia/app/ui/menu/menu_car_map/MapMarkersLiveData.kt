/*
 * Merges vehicles and beacons into one observable marker list. Every non-null value from the car
 * data updater, and each refresh call, starts a load on one background thread. The load takes the
 * vehicles, fetches the beacons with the stored token, and posts both together with the vehicles'
 * own error. Any exception in either fetch posts empty lists with that exception instead. The
 * loading flag is set on the calling thread and cleared from the worker after the post.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import com.lanmenia.app.app.CarDataUpdaterLiveData
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.MapMarkersWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import retrofit2.Retrofit
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The live map's markers: each vehicles list that the car data updater fetches, with the beacons
 * fetched beside it. refresh() fetches both at once; the loading state is true while it does.
 */
@Singleton
class MapMarkersLiveData @Inject constructor(
    carDataUpdater: CarDataUpdaterLiveData,
    retrofit: Retrofit,
    private val loginManager: LoginManager
) : MediatorLiveData<MapMarkersWrapper?>() {

    private val carService = retrofit.create(CarService::class.java)
    private val executor = Executors.newSingleThreadExecutor()
    private val loading = MutableLiveData<Boolean>()

    init {
        addSource(carDataUpdater) { cars -> cars?.let { load { it } } }
    }

    fun getLoadingState(): LiveData<Boolean> = loading

    fun refresh() = load { CarDataWrapper(UseCase.execute(carService.getCars(loginManager.getToken())).data.units, null) }

    private fun load(cars: () -> CarDataWrapper) {
        // Assigning value needs the main thread, where MediatorLiveData source callbacks run;
        // refresh must be called there too.
        loading.value = true
        executor.execute {
            postValue(
                try {
                    val data = cars()
                    val beacons = UseCase.execute(carService.getBeacons(loginManager.getToken())).data.beacons
                    MapMarkersWrapper(data.dataList, beacons, data.throwable)
                } catch (e: Exception) {
                    MapMarkersWrapper(emptyList(), emptyList(), e)
                }
            )
            loading.postValue(false)
        }
    }
}
