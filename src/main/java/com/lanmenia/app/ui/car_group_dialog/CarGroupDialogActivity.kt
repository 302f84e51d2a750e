/*
 * Shows a dialog-styled, expandable list of car groups with checkboxes and returns the chosen
 * groups to the caller. Car data arrives through the app-wide LiveData and is handed to the
 * presenter. The presenter answers through setAdapterData, which fills the adapter and stops
 * observing. The header checkbox and the adapter keep each other in sync in both directions. Save
 * returns adapter.selectedGroups() under "groups_map" with RESULT_OK, while cancel or a tap on the
 * background returns RESULT_CANCELED.
 */
package com.lanmenia.app.ui.car_group_dialog

import android.annotation.TargetApi
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat

import com.lanmenia.app.adapter.CarGroupAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.app.CarDataUpdaterLiveData
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.car_group_dialog.domain.model.CarGroupParent
import com.lanmenia.app.ui.car_group_dialog.transition.FabTransition
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.utils.ScreenUtils
import com.lanmenia.app.utils.setLollipopTint
import com.tachogram.app.views.custom.ExpandableLayoutManager
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_car_group_dialog.*
import logging.log.Logger

import java.util.HashMap

class CarGroupDialogActivity : BaseActivity(), CarGroupDialogContractView, BaseApiViewInterface {

    lateinit var carDataUpdater: CarDataUpdaterLiveData

    private lateinit var presenter: CarGroupDialogContractPresenter

    private val apiErrorHandler = ApiErrorHandler(this, this, this)

    lateinit var adapter: CarGroupAdapter

    /**
     * Forwards every emission, including a null wrapper, to the presenter, but only until
     * setAdapterData removes this observer.
     */
    private val carDataObserver = object : Observer<CarDataWrapper> {
        override fun onChanged(data: CarDataWrapper?) {
            presenter.onCarDataUpdated(data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_group_dialog)
        // Must be assigned before the observe call below, since carDataUpdater is lateinit.
        carDataUpdater = (application as App).getAppComponent().getCarDataUpdater()

        // The shared-element transition is set up only on Lollipop and above, which matches the
        // finishAfterTransition branch in closeActivity.
        if (ScreenUtils.isLollipopOrHigher()) addTransition()
        setStatusBarColor(R.color.main_dark_gray)

        CarGroupDialogPresenter(this, apiErrorHandler)
        initList()
        initViews()

        // Observing starts after initList, so the adapter already exists if the LiveData delivers
        // a cached value right away and the presenter then calls setAdapterData.
        carDataUpdater.observe(this, carDataObserver)

        // Tints the checkbox to match whatever checked state the layout starts with.
        refreshCheckboxColor(cbCheck.isChecked)

        (applicationContext as App).trackEvent("CarGroupDialog", "open")
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun addTransition() {
        // Missing extras fall back to colour 0 and icon id -1.
        val fabColor = intent.getIntExtra("EXTRA_FAB_COLOR", 0)
        val fabIconRes = intent.getIntExtra("EXTRA_FAB_ICON_RES_ID", -1)

        val transition = FabTransition(fabColor, fabIconRes).apply {
            addTarget(container)
        }
        window.sharedElementEnterTransition = transition
    }

    override fun closeActivity() {
        if (ScreenUtils.isLollipopOrHigher()) finishAfterTransition()
        else finish()
    }

    private fun initList() {
        adapter = CarGroupAdapter(this, object : CarGroupAdapter.CarGroupAdapterListener {
            override fun onCheckChanged(checked: Boolean) {
                // Only reacts when the adapter's reported state differs from the checkbox, so
                // repeated reports of the same state do not re-tint it.
                if (cbCheck.isChecked != checked) {
                    cbCheck.isChecked = checked
                    refreshCheckboxColor(checked)
                }
            }
        })

        rlRecycler.setHasFixedSize(true)
        rlRecycler.layoutManager = ExpandableLayoutManager(this)
        rlRecycler.adapter = adapter
    }

    private fun initViews() {
        tvDialogSave.setOnClickListener {
            Logger.debug("on save: " + adapter.selectedGroups())
            val intent = Intent().apply {
                putExtra("groups_map", adapter.selectedGroups())
            }

            setResult(RESULT_OK, intent)
            closeActivity()
        }

        tvDialogCancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            closeActivity()
        }

        rlParentLayout.setOnClickListener {
            setResult(RESULT_CANCELED)
            closeActivity()
        }

        // By the time the click listener runs, the click has already flipped isChecked, so the
        // tint follows the new state after the adapter toggles every group.
        cbCheck.setOnClickListener {
            adapter.toggleAll()
            refreshCheckboxColor(cbCheck.isChecked)
        }
    }

    private fun refreshCheckboxColor(checked: Boolean) {
        // A checked box uses the primary colour and an unchecked one the inactive grey; if no
        // colour state list comes back, the tint is left unchanged.
        val color = ContextCompat.getColorStateList(context(), if (checked) R.color.colorPrimary else R.color.main_gray_inactive)

        if (color != null)
            cbCheck.setLollipopTint(color)
    }

    override fun doLogout() {
        logout()
    }

    override fun closeDialog() {
        // Unlike closeActivity, this finishes immediately without running the exit transition.
        finish()
    }

    override fun setPresenter(presenter: CarGroupDialogContractPresenter) {
        this.presenter = presenter
    }

    override fun setAdapterData(parentList: List<CarGroupParent>, groups: HashMap<String, Boolean>) {
        // Once the groups are loaded, further car data updates are no longer needed
        carDataUpdater.removeObserver(carDataObserver)
        adapter.setData(parentList, groups)
    }

    override fun context(): Context {
        return this
    }
}
