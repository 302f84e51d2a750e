/*
 * Hosts a single picker, either a car list or a driver list, chosen by an intent extra, and
 * returns the pick to the calling fragment as an activity result. startForResult launches it, and
 * onCreate reads the type and swaps the matching dialog fragment into the container. The dialog
 * then calls back one of the onResult overloads or onCancelled. Each of these sets a result and
 * finishes, so the activity lives only as long as one selection.
 */
package com.lanmenia.app.ui.behavior_filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.lanmenia.app.app.App
import com.lanmenia.app.app.CarDataUpdaterLiveData
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.interfaces.CarChooseDialogResult
import com.lanmenia.app.ui.maintenance_add.dialog.CarChooseDialog
import com.lanmenia.app.ui.menu_behaviour.fragments.map.dialog.DriverChooseDialog
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import draugiemgroup.mapon.R

class BehaviorFilterActivity : BaseActivity(), CarChooseDialogResult,
    DriverChooseDialog.DriverChooseResult {
    private lateinit var carDataUpdaterLiveData: CarDataUpdaterLiveData

    companion object {
        private const val EXTRA_TYPE = "draugiemgroup.maponbehavior_filter_activity.type"
        private const val TYPE_CAR = 0
        private const val TYPE_DRIVER = 1
        /**
         * Pass getTypeCar() or getTypeDriver() as type. Any other value makes onCreate finish at
         * once, which leaves the default cancelled result.
         */
        fun startForResult(fragment: Fragment, type: Int, requestCode: Int) {
            val intent = Intent(fragment.context, BehaviorFilterActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            fragment.startActivityForResult(intent, requestCode)
        }

        fun getTypeCar(): Int {
            return TYPE_CAR
        }

        fun getTypeDriver(): Int {
            return TYPE_DRIVER
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Zero animations make the screen open without a transition. onPause repeats this so
        // closing has none either.
        overridePendingTransition(0, 0)

        setContentView(R.layout.activity_behavior_filter)

        // A missing extra yields -1 and takes the finish branch, though the open event below is
        // still tracked.
        val extraType = intent.getIntExtra(EXTRA_TYPE, -1)

        if (extraType == TYPE_CAR) {
            openCarSelector()
        } else if (extraType == TYPE_DRIVER) {
            openDriverSelector()
        } else {
            finish()
        }

        (application as App).trackEvent("BehaviorFilter", "open")
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    private fun openDriverSelector() {
        val fragment = DriverChooseDialog()
        fragment.setResultListener(this)
        openFragment(fragment)
    }

    private fun cancelResult() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun openCarSelector() {
        // Only the current cached value is read and no observer is added. If no data has loaded
        // yet, the picker receives an empty list.
        carDataUpdaterLiveData = (applicationContext as App).getLiveDataProvider().getCarDataUpdater()
        val model = carDataUpdaterLiveData.value
        val fragment = CarChooseDialog()

        val data = model?.dataList ?: ArrayList()
        fragment.setDataList(data)
        fragment.setResultListener(this)
        openFragment(fragment)
    }


    private fun openFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // replace rather than add keeps exactly one picker in the container.
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }

    /**
     * The caller reads the chosen car's id from the "car_id" extra in onActivityResult.
     */
    override fun onResult(data: Detail ) {
        val intent = Intent()
        intent.putExtra("car_id", data.id)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * The chosen driver comes back under the "driver_id" extra.
     */
    override fun onResult(driverId: String) {
        val intent = Intent()
        intent.putExtra("driver_id", driverId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCancelled() {
        cancelResult()
    }

    /**
     * Back does not call super. It finishes through cancelResult so the caller always gets
     * RESULT_CANCELED.
     */
    override fun onBackPressed() {
        cancelResult()
    }
}
