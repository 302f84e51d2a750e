/*
 * A dialog whose two rows each show a title and a count, filled from one format string. The
 * setters must be called before the dialog starts, because onStart writes the texts. Clicking a
 * row dismisses the dialog before the choice is reported to the result listener.
 */
package com.lanmenia.app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.annotation.StringRes
import android.widget.TextView
import draugiemgroup.mapon.R

/** Asks whether to look at vehicles or drivers, each with its count; a choice closes the dialog. */
class BehaviorChooseCarOrDriverDialog(context: Context, private val result: ChooseCarOrDriverResult) : Dialog(context) {

    private var carCount = 0
    private var driverCount = 0
    /**
     * These are the default titles, which setCarTitle and setDriverTitle replace.
     */
    @StringRes private var carTitle = R.string.behavior_driver_vehicles
    @StringRes private var driverTitle = R.string.behavior_driver_drivers

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_choose_car_or_driver)
        findViewById<TextView>(R.id.tvCar).setOnClickListener {
            dismiss()
            result.onCarChosen()
        }
        findViewById<TextView>(R.id.tvDriver).setOnClickListener {
            dismiss()
            result.onDriverChosen()
        }
    }

    override fun onStart() {
        super.onStart()
        // For example, with carCount 3 the car row shows the behavior_choose_count format with the
        // vehicles title and 3. Counts changed while the dialog is showing take effect only at the
        // next onStart.
        findViewById<TextView>(R.id.tvCar).text = context.getString(R.string.behavior_choose_count, context.getString(carTitle), carCount)
        findViewById<TextView>(R.id.tvDriver).text = context.getString(R.string.behavior_choose_count, context.getString(driverTitle), driverCount)
    }

    fun setCarCount(count: Int) {
        carCount = count
    }

    fun setDriverCount(count: Int) {
        driverCount = count
    }

    fun setCarTitle(@StringRes title: Int) {
        carTitle = title
    }

    fun setDriverTitle(@StringRes title: Int) {
        driverTitle = title
    }

    interface ChooseCarOrDriverResult {
        fun onCarChosen()
        fun onDriverChosen()
    }
}
