/*
 * Fills the Currently tab once from the Detail in its arguments, and nothing refreshes it
 * afterwards. Missing arguments leave the views as they were inflated.
 */
package com.lanmenia.app.ui.car_detail.tabs.currently

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.fragment_car_detail_currently.*

/**
 * The Currently tab: the vehicle's number, state, address, speed and driver as the vehicle list
 * last gave them.
 */
class CarDetailCurrentlyFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_car_detail_currently, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val detail = arguments?.getSerializable("detail") as Detail? ?: return
        tvCurrentNumber.text = detail.nr
        // Only "driving" and "standing" have their own text; any other state, including null,
        // shows no data.
        tvCurrentState.setText(when (detail.state) {
            "driving" -> R.string.state_driving
            "standing" -> R.string.state_standing
            else -> R.string.state_no_data
        })
        // A null address, speed or driver each shows value_unknown, and a present speed goes
        // through the speed_kmh format.
        tvCurrentAddress.text = detail.address ?: getString(R.string.value_unknown)
        tvCurrentSpeed.text = detail.speed?.let { getString(R.string.speed_kmh, it) } ?: getString(R.string.value_unknown)
        tvCurrentDriver.text = detail.driver ?: getString(R.string.value_unknown)
    }

    companion object {
        /**
         * The Detail is stored under "detail", the key onViewCreated reads.
         */
        fun newInstance(detail: Detail): CarDetailCurrentlyFragment = CarDetailCurrentlyFragment().apply {
            arguments = Bundle().apply { putSerializable("detail", detail) }
        }
    }
}
