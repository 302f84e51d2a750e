/*
 * Hosts the app's main screen, a TabLayout whose tabs, built from MenuItemsHelper's tab ids, swap
 * fragments into one container. Each tab carries its id as its tag, and selectTab restyles the
 * tabs and records that id in currentFragmentId, which Back and access updates later read. Alert
 * and maintenance counts are written into MenuItemsHelper and redrawn from its observeCounts
 * stream, while unread messages come from the view model's badge LiveData. Lifecycle callbacks
 * register and release listeners in pairs, for preference changes, the app updater and translation
 * updates, and the push token is sent on create and again whenever it changes.
 */
package com.lanmenia.app.ui.menu

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import co.lokalise.android.sdk.LokaliseSDK
import co.lokalise.android.sdk.core.callbacks.LokaliseCallback

import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.app.CarDataUpdaterLiveData
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.feature.messaging.MessagingFragmentFactory
import com.lanmenia.app.modules.lists.view.ListFragmentFactory
import com.lanmenia.app.modules.maintenance.ActionFragmentFactory
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.updater.CarDataUpdateListener
import com.lanmenia.app.ui.car_detail.domain.model.AppUpdaterResult
import com.lanmenia.app.ui.car_detail.domain.model.AppUpdaterUnreadMaintenanceResult
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu.custom.MenuItemsHelper
import com.lanmenia.app.ui.menu.domain.model.SetAndroidTokenResponse
import com.lanmenia.app.ui.menu.domain.usecase.SetAndroidTokenUseCase
import com.lanmenia.app.ui.menu.repository.MenuRepository
import com.lanmenia.app.ui.menu_car_map.MapFragmentFactory
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.menu_more.MoreFragment
import com.lanmenia.app.ui.menu_settings.SettingsFragment

import draugiemgroup.mapon.R

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.HashMap

import kotlin.Pair

import logging.log.Logger

class MenuFragmentActivity : BaseActivity() {

    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Id of the tab last passed to selectTab. It starts at 0, and onBackPressed and
     * handleUserAccessDataUpdate decide what to open by comparing against it.
     */
    private var currentFragmentId = 0
    lateinit var viewModel: MenuFragmentActivityViewModel
    lateinit var carDataUpdater: CarDataUpdaterLiveData

    /**
     * Filled lazily by findViewCached, so repeated lookups such as menuTabs skip findViewById.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Built on first use, so prefs() is read only when the helper is first needed and not while
     * the activity is being constructed.
     */
    val menuItemsHelper by lazy { MenuItemsHelper(this.prefs()) }
    private val useCaseHandler: UseCaseHandler = UseCaseHandler.getInstance()
    /**
     * Holds the count and car-data subscriptions. onStop clears it, which disposes of them but
     * leaves it reusable for the next onStart.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Emits true after each new unread-alert count has been handed to MenuItemsHelper; this class
     * only emits to it and never subscribes.
     */
    val countChanged: PublishSubject<Boolean> = PublishSubject.create()

    companion object {
        /** The Int extra that names the section to open (see handleIntent), and its values that push notifications use. */
        const val extraKey = "action"
        const val relayTab = 1
        const val maintenanceTab = 2
        const val messagesTab = 3
        const val alertTab = 4

        fun start(context: Context) {
            val starter = Intent(context, MenuFragmentActivity::class.java)
            context.startActivity(starter)
        }
    }

    fun findViewCached(viewId: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        // A null lookup result is stored too, but since it reads back as null, it is looked up
        // again on the next call.
        var view: View? = viewCache!![viewId]
        if (view == null) {
            view = findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

    private fun openInitialFragment() {
        // The fragment is opened and its tab highlighted only when createFragment returns one for
        // this id; otherwise the screen is left as it was.
        val initialFragmentId = menuItemsHelper.getInitialTabId()
        MenuItemsHelper.createFragment(initialFragmentId)?.let {
            openFragment(it)
            selectTab(initialFragmentId)
        }
    }

    /**
     * dataUpdatedInterface
     *
     * Receives data updates and counts overdue maintenance
     */
    private val dataUpdatedInterface = object : CarDataUpdateListener {
        // Only unread-maintenance results matter here. A missing overdue block or missing field
        // counts as 0, so licences 2 with serviceReminders null gives a badge of 2.
        override fun onResult(result: AppUpdaterResult) {
            if (result is AppUpdaterUnreadMaintenanceResult) {
                populateUnreadMaintenance((result.overdue?.licences ?: 0) + (result.overdue?.serviceReminders ?: 0))
            }
        }
    }

    /**
     * prefsChangedListener
     *
     * SharedPreferences.OnSharedPreferenceChangeListener for checking
     * preference for token changes
     */
    private val prefsChangedListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "push_token" -> {
                // The listener is registered only between onResume and onPause, so a token stored
                // while paused is not sent until the next onCreate.
                sendToken()
            }
        }
    }

    private val lokaliseCallback = object : LokaliseCallback {

        override fun onTranslationsUpdated(oldVersion: Long, newVersion: Long) {
            // The version pair runs through TranslationChangeFilter, so a callback such as (4, 4)
            // is dropped, and titles are rewritten on the main thread because they are views.
            Observable.just(Pair(oldVersion, newVersion))
                    .filter(TranslationChangeFilter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        updateMenuTranslations()
                    }
        }
    }

    private object TranslationChangeFilter : Predicate<Pair<Long, Long>> {

        /**
         * Passes only when the old and new translation versions differ.
         */
        override fun test(it: Pair<Long, Long>): Boolean = it.first != it.second
    }

    /**
     * sendToken
     *
     * Sends current push token to server
     */
    private fun sendToken() {
        // TextUtils.isEmpty treats null as empty, so nothing is sent until a push token exists.
        val pushToken = prefs().getPushToken()
        Logger.log("Push token is: $pushToken")
        if (!TextUtils.isEmpty(pushToken)) {
            val params = SetAndroidTokenUseCase.SetAndroidTokenParams(prefs().getToken(), pushToken,
                    "mapon-app", prefs().getLanguage())

            // A fresh service and use case are built on every call. The result goes to
            // TokenSendCallback, whose handlers do nothing.
            val userService = retrofit.create(UserService::class.java)

            val setAndroidTokenUseCase = SetAndroidTokenUseCase(
                    userService)

            useCaseHandler.execute(setAndroidTokenUseCase, params, TokenSendCallback())
        }
    }

    private class TokenSendCallback : UseCase.UseCaseCallback<ApiResponse<SetAndroidTokenResponse>> {

        override fun onSuccess(response: ApiResponse<SetAndroidTokenResponse>) {

        }

        override fun onError(e: Throwable) {

        }

    }

    private fun updateMenuTranslations() {
        // Each title is set again from its resource id, so the newly loaded translation is picked
        // up. The cast relies on buildTab having tagged every tab with its Int id.
        for (i in 0 until menuTabs.tabCount) {
            (menuTabs.getTabAt(i)?.tag as Int).let { id ->
                menuItemsHelper.getTabTitle(id)?.let { titleId ->
                    menuTabs.getTabAt(i)?.customView?.let { customView ->
                        customView.findViewById<TextView>(ViewIds.tvTabTitle)?.setText(titleId)
                    }
                }
            }
        }
    }

    private val menuTabs: TabLayout
        get() = findViewCached(ViewIds.menuTabs) as TabLayout

    private fun initMenu(selectedTab: Int) {
        // Rebuilds every tab from the helper's current ids. The selected id only sets the
        // colouring, because addTab is told not to select, so no tab-selected callback opens a
        // fragment from here.
        menuTabs.removeAllTabs()
        menuItemsHelper.getTabIds().forEachIndexed { index, id ->
            menuTabs.addTab(buildTab(id, id == selectedTab), false)
        }

        // init tab badges
        initMenuBadges(viewModel.getMenuBadges().value)
    }

    private val tabsSelectedListener = object : TabLayout.OnTabSelectedListener {

        override fun onTabReselected(tab: TabLayout.Tab?) {

        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            Logger.log("onTabUnselected ${tab?.tag}")
        }

        // Opens the tab's fragment, then restyles the tabs. A null tab or null tag passes -1,
        // which colours every tab as unselected.
        override fun onTabSelected(tab: TabLayout.Tab?) {
            Logger.log("onTabSelected ${tab?.tag}")
            tab?.let {
                MenuItemsHelper.createFragment(it.tag as Int)?.let { fragment ->
                    openFragment(fragment)
                }
            }
            val tabId = if (tab != null) {
                (tab.tag) as Int?
            } else {
                null
            } ?: -1
            selectTab(tabId)
        }
    }

    /**
     * Alert counts are stored under tab id 5; the label itself is redrawn only by updateTabCounts,
     * from what observeCounts emits.
     */
    private fun populateUnreadAlerts(unread: Int) {
        Logger.log("counted $unread unread alerts")
        setBadgeCount(unread, 5)
    }

    private fun populateUnreadMaintenance(unread: Int) {
        Logger.log("counted $unread unread maintenance")
        // Maintenance counts are stored under tab id 1.
        setBadgeCount(unread, 1)
    }

    private fun selectTab(selectedId: Int) {
        val colorSelected = ContextCompat.getColor(this, R.color.colorPrimary)
        val colorNotSelected = ContextCompat.getColor(this, R.color.text_dark_gray)

        // Besides recolouring, this selects the matching tab. TabLayout then calls
        // tabsSelectedListener, which opens that tab's fragment, unless the tab is already
        // selected, in which case only the ignored reselect callback runs.
        for (i in 0 until menuTabs.tabCount) {
            menuTabs.getTabAt(i)?.let { tab ->
                (tab.tag as Int).let { tabId ->
                    val color = if (tabId == selectedId) colorSelected else colorNotSelected
                    tab.customView?.let { customView ->
                        customView.findViewById<TextView>(ViewIds.tvTabTitle)?.setTextColor(color)
                        customView.findViewById<ImageView>(ViewIds.ivTabIcon)?.setColorFilter(color)
                    }
                    if (tabId == selectedId) {
                        tab.select()
                    }
                }
            }
        }
        currentFragmentId = selectedId
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarColor(R.color.colorPrimary)

        setContentView(R.layout.activity_menu)

        val app = App.getInstance()
        // The updaters are initialised before carDataUpdater is fetched from the live-data
        // provider just below.
        app.initUpdaters()
        carDataUpdater = app.getLiveDataProvider().getCarDataUpdater()
        viewModel = ViewModelProviders.of(this,
                MenuFragmentActivityViewModel.Factory(
                        app.getPrefs(),
                        app.getDatabase(),
                        app.getNetwork().getMessagingService(),
                        MenuRepository(app.getNetwork().getMenuService()))
        ).get(MenuFragmentActivityViewModel::class.java)

        initMenu(0)
        // The listener is attached after the first build, so building the tabs opens no fragment
        // through it.
        menuTabs.addOnTabSelectedListener(tabsSelectedListener)

        // An intent that opens a section wins. Otherwise, or when access to that section is
        // denied, the initial tab opens.
        if (!handleIntent(intent)) {
            openInitialFragment()
        }

        // Live data
        observeLiveData()

        // send push token to server
        sendToken()
    }

    private fun observeLiveData() {
        // Null car data and null access values are skipped. A null badge model passes through and
        // is ignored in initMenuBadges.
        carDataUpdater.observe(this, Observer<CarDataWrapper> {
            if (it != null) {
                handleCarDataUpdate(it)
            }
        })
        prefs().getAccessLiveData().observe(this, Observer<Access> {
            if (it != null) {
                handleUserAccessDataUpdate(it)
            }
        })
        viewModel.getMenuBadges().observe(this, Observer<MenuFragmentActivityViewModel.MenuBadgeModel> {
            initMenuBadges(it)
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.log("handling onNewIntent")
        // The result is ignored here: an intent that names nothing, or names a section the user
        // may not open, leaves the current screen as it is.
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Undoes what onResume registered, so token changes, maintenance results and translation
        // callbacks reach the activity only while it is resumed.
        prefs().unregisterListener(prefsChangedListener)
        this.carDataUpdaterProvider().getAppUpdater().removeListener(dataUpdatedInterface)
        LokaliseSDK.removeCallback(lokaliseCallback)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle?.syncState()
    }

    override fun onResume() {
        super.onResume()
        prefs().registerListener(prefsChangedListener)

        // Listens for unread maintenance updates
        carDataUpdaterProvider().getAppUpdater().addListener(dataUpdatedInterface)

        LokaliseSDK.addCallback(lokaliseCallback)
    }

    override fun onStart() {
        super.onStart()

        // Count updates are observed only between onStart and onStop and are applied on the main
        // thread, where the tab views live.
        disposable.add(menuItemsHelper.observeCounts()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                updateTabCounts(it)
            }
        )
    }

    override fun onStop() {
        super.onStop()

        disposable.clear()
    }

    /** Shows the menu's first section, as Back does from any other. */
    fun openMenu() {
        openInitialFragment()
    }

    fun clearUnreadAlerts() {
        populateUnreadAlerts(0)
    }

    private fun buildTab(id: Int, isSelected: Boolean): TabLayout.Tab {

        // Inflated without attaching, because the tab takes the view as its customView.
        val view = layoutInflater.inflate(R.layout.tab_menu, menuTabs,
                false)

        menuItemsHelper.getTabIcon(id)?.let {
            view.findViewById<ImageView>(ViewIds.ivTabIcon).setImageResource(it)
        }

        menuItemsHelper.getTabTitle(id)?.let {
            view.findViewById<TextView>(ViewIds.tvTabTitle).setText(it)
        }

        // Only the tab built as selected is coloured here; the rest keep the layout's own colours
        // until selectTab repaints them.
        if (isSelected) {
            val color = ContextCompat.getColor(this, R.color.colorPrimary)
            view.findViewById<TextView>(ViewIds.tvTabTitle).setTextColor(color)
            view.findViewById<ImageView>(ViewIds.ivTabIcon).setColorFilter(color)
        }

        return menuTabs.newTab().apply {
            // Every other method reads this tag back as an Int id.
            tag = id
            customView = view
        }
    }

    fun openFragment(fragment: Fragment?) {
        // A null fragment is ignored. Replacing without adding to the back stack leaves Back
        // entirely to onBackPressed.
        fragment ?: return
        this.supportFragmentManager
                .beginTransaction()
                .replace(R.id.flContainer, fragment)
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                .commit()
    }

    /**
     * initMenuBadges
     *
     * Sets the number of unread messages in the messaging tab badge
     *
     * @param model - MenuFragmentActivityViewModel.MenuBadgeModel, including the
     * number of unread messages
     */
    private fun initMenuBadges(model: MenuFragmentActivityViewModel.MenuBadgeModel?) {
        // Only tab 3 gets the message count. Any count of 1 or more is shown, with values above 99
        // shown as "99+", so 120 displays "99+", and 0 hides the label.
        if (model != null) {
            for (i in 0 until this.menuTabs.tabCount) {
                this.menuTabs.getTabAt(i)?.let { tab ->
                    when {
                        (tab.tag as Int) == 3 -> {
                            val unread = model.unreadMessages
                            tab.customView?.let {
                                if (unread > 0) {
                                    val count = if (unread > 99) {
                                        "99+"
                                    } else {
                                        unread.toString()
                                    }
                                    it.findViewById<TextView>(ViewIds.tvCount)?.text = count
                                    it.findViewById<TextView>(ViewIds.tvCount)?.visibility = View.VISIBLE
                                } else {
                                    it.findViewById<TextView>(ViewIds.tvCount)?.visibility = View.GONE
                                }
                            }
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    private fun updateTabCounts(counts: HashMap<Int, Int>?) {
        if (counts != null) {
            for (i in 0 until this.menuTabs.tabCount) {
                this.menuTabs.getTabAt(i)?.let { tab ->
                    val tabId = tab.tag as Int
                    // Tab 3 is skipped because its label is drawn by initMenuBadges from the view
                    // model.
                    if (tabId != 3) {
                        // get tab count
                        val total = if (tabId != 9) {
                            counts[tabId] ?: 0
                        } else {
                            var moreTotal = 0
                            menuItemsHelper.getMoreTabIds().forEach {
                                moreTotal += counts[it] ?: 0
                            }
                            moreTotal
                        }

                        // set or hide count
                        if (tab.customView != null) {
                            val view = tab.customView
                            if (total > 0) {
                                // 150 shows as "99+", 7 as "7", and a total of 0 hides the label.
                                val count = if (total > 99) "99+" else total.toString()
                                view?.findViewById<TextView>(ViewIds.tvCount)?.text = count
                                view?.findViewById<TextView>(ViewIds.tvCount)?.visibility = View.VISIBLE
                            } else {
                                view?.findViewById<TextView>(ViewIds.tvCount)?.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setBadgeCount(count: Int, tabId: Int) {
        // Only stores the count in the helper; the badge follows when observeCounts emits.
        menuItemsHelper.setCount(tabId, count)
    }

    private fun handleCarDataUpdate(dataResult: CarDataWrapper) {
        Logger.log("received data")
        // A failed update is dropped, and the alert badge keeps its previous count.
        if (dataResult.throwable != null) {
            return
        }

        val cars = dataResult.dataList.toTypedArray()
        // The unread total is delivered on the main thread, where MenuItemsHelper is updated and
        // countChanged fires. The subscription is held in disposable, so onStop cancels a pending
        // delivery.
        disposable.add(Observable.just(countUnread(cars))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    populateUnreadAlerts(result.getCount())
                    countChanged.onNext(true)
                }
        )
    }

    private fun handleUserAccessDataUpdate(access: Access) {
        // Checks whether the open tab is still permitted under the new access. Ids not listed
        // here, such as 5 and 9, are always kept.
        val isTabAllowed = when (currentFragmentId) {
            0 -> access.online
            1 -> access.maintenance
            2 -> access.behaviorAnalysis
            3 -> access.messages
            4 -> access.reports.routes
            6 -> access.fuelSummary.summary
            7 -> access.booking.calendar
            else -> true
        }
        // Tab ids are refreshed before rebuilding, so initMenu uses the new set. For example, on
        // tab 3 with messages revoked, the menu is rebuilt with tab 0 highlighted and the initial
        // section is opened.
        menuItemsHelper.refreshTabs()

        initMenu(if (isTabAllowed) {
            currentFragmentId
        } else {
            0
        })

        // When the open tab was revoked, the initial tab is opened.
        if (!isTabAllowed) {
            openInitialFragment()
        }
    }

    private fun handleIntent(intent: Intent?): Boolean {
        if (intent != null) {
            // A null access value, meaning access is not known yet, is treated as allowing the
            // map, maintenance and messages sections.
            val user = prefs().getAccessLiveData().value
            when (intent.getIntExtra(extraKey, -1)) {
                relayTab -> {
                    if (user == null || user.online) {
                        openFragment(MapFragmentFactory.create())
                        selectTab(0)
                        return true
                    }
                }
                maintenanceTab -> {
                    if (user == null || user.maintenance) {
                        openFragment(ActionFragmentFactory.create())
                        selectTab(1)
                        return true
                    }
                }
                messagesTab -> {
                    if (user == null || user.messages) {
                        openFragment(MessagingFragmentFactory.create())
                        selectTab(3)
                        return true
                    }
                }
                alertTab -> {
                    // When tab 5 is not shown on its own, section 5 opens inside MoreFragment and
                    // tab 9 is highlighted instead.
                    if (menuItemsHelper.getTabIds().contains(5)) {
                        openFragment(ListFragmentFactory.getReports())
                        selectTab(5)
                    } else {
                        openFragment(MoreFragment.newInstanceWithArgs(5, null))
                        selectTab(9)
                    }
                    return true
                }
                5 -> {
                    // Extra value 5 acts only when initialSection is "settings". The updateDb
                    // flag, false by default, is passed on to whichever fragment shows the
                    // settings.
                    val openSection = intent.getStringExtra("initialSection")
                    if (openSection != null && openSection == "settings") {
                        if (menuItemsHelper.getTabIds().contains(8)) {
                            openFragment(SettingsFragment.newInstance(intent.getBooleanExtra("updateDb", false)))
                            selectTab(8)
                        } else {
                            openFragment(MoreFragment.newInstanceWithArgs(8,
                                    intent.getBooleanExtra("updateDb", false)))
                            selectTab(9)
                        }
                        return true
                    }
                }
            }
        }
        // Also reached when the extra is missing (-1), unknown, or names a denied section.
        return false
    }

    override fun onBackPressed() {
        // From any other tab, Back first returns to the initial tab; only from the initial tab
        // does it reach the default handling. For example, Back from tab 3, with 0 as the initial
        // tab, opens tab 0.
        if (currentFragmentId != menuItemsHelper.getInitialTabId()) {
            openInitialFragment()
        } else {
            super.onBackPressed()
        }
    }

    private fun countUnread(cars: Array<Detail>): CountResult {
        var unread = 0
        // Sums every car's unread alerts, so cars with 1, 0 and 4 unread give 5. An empty list
        // gives 0.
        cars.forEach {
            unread += it.alertsUnread
        }
        return CountResult(unread)
    }

    /**
     * Carries the summed count from countUnread to the subscriber in handleCarDataUpdate.
     */
    private class CountResult(private val count: Int) {

        fun getCount(): Int {
            return count
        }
    }
}
