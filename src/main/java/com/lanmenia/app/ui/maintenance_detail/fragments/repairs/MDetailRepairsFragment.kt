/*
 * Reuses RepairsFragment unchanged; newInstance sets the carId argument through forCar, which the
 * base list reads to keep to one vehicle.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.repairs

import android.support.v4.app.Fragment
import com.lanmenia.app.ui.maintenance.fragments.repairs.RepairsFragment
import com.lanmenia.app.ui.maintenance.list.MaintenanceListFragment

/** The repair costs of one vehicle. */
class MDetailRepairsFragment : RepairsFragment() {

    companion object {
        fun newInstance(carId: String): Fragment = MaintenanceListFragment.forCar(MDetailRepairsFragment(), carId)
    }
}
