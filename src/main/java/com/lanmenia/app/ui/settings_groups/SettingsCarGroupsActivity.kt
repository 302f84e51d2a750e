/*
 * Shows the stored car groups in a list with a switch per group, sends each switch change to the
 * server, and puts the stored value back when the request fails. onCreate injects the dependencies
 * first, then opens the activity's Realm, builds the list from it and starts observing. The first
 * non-null car data from the updater fills the adapter, after which that observer removes itself.
 * Access updates close the screen once group settings are no longer allowed. The Realm opened in
 * onCreate stays open until onDestroy, because the list is built from its results.
 */
package com.lanmenia.app.ui.settings_groups

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.MenuItem
import android.widget.Toast
import com.lanmenia.app.adapter.SettingsCarGroupAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.app.CarDataUpdaterLiveData
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseLanguageActivity
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.usecase.ChangeCarGroupSetting
import com.lanmenia.app.utils.AppUpdater
import com.lanmenia.app.utils.CarDataListBuilder
import com.tachogram.app.views.custom.ExpandableLayoutManager
import draugiemgroup.mapon.R
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_settings_car_groups.*
import retrofit2.Retrofit
import javax.inject.Inject

class SettingsCarGroupsActivity : BaseLanguageActivity() {
    @Inject
    lateinit var retrofit: Retrofit

    @Inject
    lateinit var carDataUpdater: CarDataUpdaterLiveData

    @Inject
    lateinit var loginManager: LoginManager

    @Inject
    lateinit var appUpdater: AppUpdater

    lateinit var adapter: SettingsCarGroupAdapter

    private var carData: CarDataWrapper? = null
    lateinit var realm: Realm
    /**
     * Runs on every car data update until populateList detaches it, which happens only once the
     * data is non-null, so a null update leaves it attached.
     */
    private val observer = Observer<CarDataWrapper> {
        setCarData(it)
        populateList()
    }
    private val userService by lazy { retrofit.create(UserService::class.java) }
    private val changeCarGroupSetting by lazy { ChangeCarGroupSetting(userService) }
    private val useCaseHandler = UseCaseHandler.getInstance()
    private val checkInterface = object : SettingsCarGroupAdapter.CarGroupToggleListener {
        override fun onCheckedChanged(id: String, isActive: Boolean) {
            // An id that is not an integer, such as "a", returns here without a request, while
            // "12" is sent as group 12.
            val groupId = id.toIntOrNull() ?: return

            // The "active" setting is sent as 1 when enabled and 0 when disabled. When the server
            // does not take it, the stored group and its switch go back and the user is told.
            useCaseHandler.execute(changeCarGroupSetting, ChangeCarGroupSetting.ChangeCarGroupSettingParams(loginManager.getToken()
                , groupId
                , "active"
                , if (isActive) 1 else 0), ChangeCarGroupCallback {
                // The failure callback opens and closes its own Realm instance and stores the
                // opposite of the requested state, so a failed switch-on (isActive true) writes
                // active = false before the list is redrawn.
                val r = Realm.getDefaultInstance()
                r.beginTransaction()
                r.where(CarGroup::class.java).equalTo("id", id).findFirst()?.active = !isActive
                r.commitTransaction()
                r.close()
                adapter.notifyDataSetChanged()
                Toast.makeText(this@SettingsCarGroupsActivity, R.string.error_unknown, Toast.LENGTH_LONG).show()
            })
        }
    }

    companion object {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, SettingsCarGroupsActivity::class.java))
        }
    }

    private fun initObservers() {
        carDataUpdater.observe(this, observer)
        loginManager.getAccessLiveData().observe(this, Observer<Access> {
            // A null Access keeps the screen open; only a non-null value with vehGroupSettings
            // false closes it.
            if (it != null && !it.vehGroupSettings) {
                finish()
            }
        })
    }

    private fun initRecycler() {
        rlRecycler.layoutManager = ExpandableLayoutManager(this)
        rlRecycler.setHasFixedSize(true)

        // These results belong to the activity's Realm, so that instance must stay open while the
        // adapter uses them.
        val carGroups = realm.where(CarGroup::class.java).findAll()

        adapter = SettingsCarGroupAdapter(this, carGroups, checkInterface)

        rlRecycler.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_settings_car_groups)

        // Injection has to run before initRecycler and initObservers, which read the lateinit
        // fields filled here.
        App.getInstance().getAppComponent().inject(this)

        realm = Realm.getDefaultInstance()

        initRecycler()
        initToolbar()
        initObservers()

        App.getInstance().trackEvent("SettingsCarGroups", "open")
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Finishing on the up button still passes the item to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // The adapter is always set in onCreate, so it is ready here.
        if (adapter.hasUnselected()) {
            App.getInstance().trackEvent("SettingsCarGroups", "has unselected")
        }
    }

    fun setCarData(carData: CarDataWrapper?) {
        this.carData = carData
    }

    fun populateList() {
        carData?.let {
            adapter.setItems(CarDataListBuilder.build(it.dataList, this, false))
            // Detaching after the first fill means later car data updates do not replace the list.
            carDataUpdater.removeObserver(observer)
        }
    }
}
