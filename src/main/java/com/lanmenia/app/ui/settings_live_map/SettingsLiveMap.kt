/*
 * Shows two switches for live map display options, clustering and territories, and keeps them in
 * step with a view model and the server. Each switch starts from the view model's value. A toggle
 * writes the new value back to the view model and sends it through SetMapSettingUseCase on the
 * shared UseCaseHandler, using the token from prefs. The activity also watches the view model's
 * access LiveData and closes itself when that access is not online.
 */
package com.lanmenia.app.ui.settings_live_map

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.MenuItem
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.ui.settings_live_map.model.MapSetting
import com.lanmenia.app.ui.settings_live_map.usecase.SetMapSettingUseCase
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_settings_live_map.*

class SettingsLiveMap : BaseActivity() {

    // Lazy, so the service is first built from the base activity's retrofit when the first setting
    // is sent.
    private val userService by lazy { retrofit.create(UserService::class.java) }
    private val useCaseHandler = UseCaseHandler.getInstance()
    // Lazy, so it is first built in initViews, after super.onCreate has already run.
    private val viewModel by lazy { SettingsLiveMapViewModel(prefs()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView((R.layout.activity_settings_live_map))
        initToolbar()
        initViews()
        initObservers()
        App.getInstance().trackEvent("SettingsLiveMap", "open")
    }

    // Leave the screen once live map access is lost
    private fun initObservers() {
        viewModel.access.observe(this, Observer { allowedToWatch ->
            allowedToWatch?.let {
                // A null value is skipped by let, so only an access object whose online flag is
                // false closes the screen.
                if (!allowedToWatch.online) {
                    finish()
                }
            }
        })
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen, but the event still goes on to the superclass, and its result is
        // returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    fun initViews() {
        // The checked states are set before the listeners are attached, so filling the switches
        // from the view model sends no request.
        iconSwitch.isChecked = viewModel.cluster
        territoriesSwitch.isChecked = viewModel.territories

        territoriesSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.territories = isChecked
            updateMapSetting(MapSetting.SETTING_TERRITORIES, isChecked)
        }
        iconSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.cluster = isChecked
            updateMapSetting(MapSetting.SETTING_CLUSTER, isChecked)
        }
    }



    private fun updateMapSetting(setting: String, isChecked: Boolean) {
        val useCase =
                SetMapSettingUseCase(userService)

        // The server gets a string flag; for example, turning clustering on sends setting
        // "cluster" with value "1".
        val value = if (isChecked) "1" else "0"
        val params = SetMapSettingUseCase.Params(prefs().getToken(), setting, value)
        val callback = MapSettingCallback()

        // Each toggle builds a new use case and callback and hands them to the handler; this
        // method neither waits for nor checks the result.
        useCaseHandler.execute(useCase, params, callback)
    }

    companion object {
        /**
         * Launches the screen with a plain intent carrying no extras.
         */
        fun start(ctx: Context) {
            val starter = Intent(ctx, SettingsLiveMap::class.java)
            ctx.startActivity(starter)
        }
    }

}
