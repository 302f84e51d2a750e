/*
 * Reuses ServicesFragment unchanged; newInstance sets the carId argument through forCar, which the
 * base list reads to keep to one vehicle.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.service

import android.support.v4.app.Fragment
import com.lanmenia.app.ui.maintenance.fragments.services.ServicesFragment
import com.lanmenia.app.ui.maintenance.list.MaintenanceListFragment

/** The service reminders of one vehicle. */
class MDetailServiceFragment : ServicesFragment() {

    companion object {
        fun newInstance(carId: String): Fragment = MaintenanceListFragment.forCar(MDetailServiceFragment(), carId)
    }
}
