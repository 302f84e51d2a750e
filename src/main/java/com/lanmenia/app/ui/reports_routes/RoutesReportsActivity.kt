/*
 * Shows a list of route reports with a toolbar search field and a slide-down filter panel for
 * choosing a date period and vehicles. The activity creates a RoutesReportsViewModel, binds it to
 * the layout, and passes filter clicks and search phrases to it. The view model answers in two
 * ways: through four Rx streams (loading, list data, filter state and list loading), which are
 * subscribed in onStart and cleared in onStop, and through the contract callbacks, which open
 * dialogs or the detail screen. Opening and closing the filter runs paired fade and slide
 * animations, and a shared listener switches visibility and sets a flag that blocks a new open or
 * close while a slide is running. Car data updates and access rights are observed as
 * lifecycle-bound LiveData, and losing route report access finishes the screen.
 */
package com.lanmenia.app.ui.reports_routes

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.app.CarDataUpdaterLiveData
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.databinding.RoutesReportsBinding
import com.lanmenia.app.dialogs.DatePeriodDialog
import com.lanmenia.app.dialogs.MultiOptionDialog
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.interfaces.MultiOptionResult
import com.lanmenia.app.interfaces.SearchToolbarInterface
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.reports_routes.domain.model.ReportRoute
import com.lanmenia.app.ui.reports_routes.domain.viewmodel.RoutesReportsViewModel
import com.lanmenia.app.ui.reports_routes.domain.viewmodel.RoutesReportsViewModelFactory
import com.lanmenia.app.ui.reports_routes_detail.RoutesReportsDetailActivity
import com.lanmenia.app.ui.search_toolbar.SearchToolbar
import com.lanmenia.app.ui.settings_notification.model.MultiOption
import com.lanmenia.app.utils.ColorDividerDecoration

import draugiemgroup.mapon.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.Calendar

/**
 * Implements the routes contract view so the view model can call back for strings, pixel sizes,
 * dialogs, navigation and observer removal, and the API view interface for logout and closing.
 */
class RoutesReportsActivity : BaseActivity(), RoutesReportsContract.View, BaseApiViewInterface {

    companion object {
        /**
         * Starts the screen with a plain intent that carries no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, RoutesReportsActivity::class.java))
        }
    }

    private lateinit var viewModel: RoutesReportsViewModel

    private lateinit var adapter: BaseItemAdapter
    private lateinit var carDataUpdater: CarDataUpdaterLiveData

    private lateinit var animationFadeIn: Animation
    private lateinit var animationFadeOut: Animation

    private lateinit var animationSlideUp: Animation
    private lateinit var animationSlideDown: Animation

    /**
     * Set true when a slide animation starts and false when it ends; while it is true, openFilter
     * and closeFilter return early, so a toggle that arrives mid-animation is dropped, not queued.
     */
    private var isAnimatingFilter = false

    /**
     * Holds the four view model subscriptions and is cleared, not disposed, in onStop, so onStart
     * can add to it again.
     */
    private val disposable = CompositeDisposable()

    // List items have no click action on this screen
    private val itemClick = object : BaseItemClickListener {
        override fun onItemClick(id: String) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        // ViewModelProviders returns the existing instance for this activity scope if there is
        // one, so the factory and its arguments are used only when none exists yet.
        viewModel = ViewModelProviders.of(this, RoutesReportsViewModelFactory(loginManager, retrofit, this, ApiErrorHandler(this, this, this))).get(RoutesReportsViewModel::class.java)

        val binding = DataBindingUtil.setContentView<RoutesReportsBinding>(this, R.layout.activity_routes_reports)
        binding.viewModel = viewModel

        // Must be assigned before initObservers, which observes it.
        carDataUpdater = App.getInstance().getLiveDataProvider().getCarDataUpdater()

        initAnimations()
        initViews()
        initObservers()

        App.getInstance().trackEvent("ReportsRoutes", "open")
    }

    private fun initViews() {
        initToolbar()

        // The label and the dimmed background both ask the view model to toggle; the new state
        // comes back through filterState rather than being applied here.
        findViewById<TextView>(ViewIds.tvFilter).setOnClickListener {
            viewModel.onToggleFilter()
        }

        findViewById<View>(ViewIds.vFilterBackground).setOnClickListener {
            viewModel.onToggleFilter()
        }

        findViewById<LinearLayout>(ViewIds.llDateFilter).setOnClickListener {
            viewModel.onDateFilterClicked()
        }

        findViewById<LinearLayout>(ViewIds.llVehiclesFilter).setOnClickListener {
            viewModel.onVehiclesFilterClicked()
        }

        val recycler = findViewById<RecyclerView>(ViewIds.recycler)

        adapter = BaseItemAdapter(this, itemClick)
        val divider = ColorDividerDecoration(ContextCompat.getColor(this, R.color.divider_gray), 1)
        // Converts 16 dp to pixels with rounding; for example, density 2.0 gives 32.5, which
        // becomes 32 px, and density 1.5 gives 24.5, which becomes 24 px.
        val padding = (16 * resources.displayMetrics.density + 0.5f).toInt()
        divider.setLeftPadding(padding)
        divider.setRightPadding(padding)
        recycler.apply {
            // The qualified this is needed because inside apply, a bare adapter would name the
            // RecyclerView's own property.
            adapter = this@RoutesReportsActivity.adapter
            layoutManager = LinearLayoutManager(this@RoutesReportsActivity)
            setHasFixedSize(true)
            addItemDecoration(divider)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            // The up arrow enabled in initToolbar simply finishes the activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(menuItem)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Subscribing here and clearing in onStop means emissions are handled only while the
        // screen is visible.
        subscribeToViewModel()
    }

    override fun onStop() {
        super.onStop()
        disposable.clear()
    }

    private fun toggleLoader(show: Boolean?) {
        // Both null and false hide the full-screen loader.
        findViewById<RelativeLayout>(ViewIds.rlLoaderFull).visibility = if (show == true) View.VISIBLE else View.GONE
    }

    private fun toggleListLoader(show: Boolean?) {
        // Unlike toggleLoader, a null value leaves the list loader as it is.
        show?.let {
            findViewById<View>(ViewIds.listLoader).visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    private fun toggleFilter(show: Boolean?) {
        show?.let {
            // Compares the requested state with the current visibility, so repeated emissions of
            // the same value don't restart an animation.
            if (!filterVisible() && it) {
                openFilter()
            }

            if (filterVisible() && !it) {
                closeFilter()
            }
        }
    }

    private fun populateList(data: List<BaseAdapterItem>?) {
        // A null list keeps the current items.
        data?.let {
            adapter.setItems(data)
        }
    }

    private fun subscribeToViewModel() {
        // Each stream is moved to the main thread because its handler touches views.
        disposable.add(viewModel.loading()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    toggleLoader(it)
                })

        disposable.add(viewModel.listData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    populateList(it)
                })

        disposable.add(viewModel.filterState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    toggleFilter(it)
                })

        disposable.add(viewModel.listLoadingState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    toggleListLoader(it)
                })
    }

    private fun initAnimations() {
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_200)
        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_200)
        animationSlideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        animationSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up)

        // Only the slide animations carry the listener, so the visibility changes and the busy
        // flag follow the slide animations, not the fades.
        animationSlideUp.setAnimationListener(animationListener)
        animationSlideDown.setAnimationListener(animationListener)
    }

    private fun filterVisible(): Boolean {
        // The filter counts as visible if either view is visible.
        return findViewById<View>(ViewIds.vFilterBackground).visibility == View.VISIBLE || findViewById<LinearLayout>(ViewIds.llFilterSlider).visibility == View.VISIBLE
    }

    private fun openFilter() {
        if (isAnimatingFilter) {
            return
        }

        findViewById<View>(ViewIds.vFilterBackground).startAnimation(animationFadeIn)
        // The panel becomes VISIBLE in the listener's onAnimationStart for this slide-down, not
        // here.
        findViewById<LinearLayout>(ViewIds.llFilterSlider).startAnimation(animationSlideDown)

        findViewById<TextView>(ViewIds.tvFilter).text = getString(R.string.reports_routes_filter_done)
        // The header turns white while the panel is open and goes back to the other colour on
        // close.
        findViewById<LinearLayout>(ViewIds.llFilterFirst).setBackgroundResource(R.color.white)
    }

    private fun closeFilter() {
        if (isAnimatingFilter) {
            return
        }

        findViewById<View>(ViewIds.vFilterBackground).startAnimation(animationFadeOut)
        // The views stay visible during this slide-up and are hidden only when it ends.
        findViewById<LinearLayout>(ViewIds.llFilterSlider).startAnimation(animationSlideUp)

        findViewById<TextView>(ViewIds.tvFilter).text = getString(R.string.reports_routes_filter)
        findViewById<LinearLayout>(ViewIds.llFilterFirst).setBackgroundResource(R.color.white_maintenance)
    }

    private val animationListener = object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            isAnimatingFilter = false

            // Identifies the finished animation by reference; only the end of slide-up hides the
            // background and the panel.
            if (animation == animationSlideUp) {
                findViewById<View>(ViewIds.vFilterBackground).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.llFilterSlider).visibility = View.GONE
            }
        }

        override fun onAnimationStart(animation: Animation?) {
            isAnimatingFilter = true

            // Showing the views at the start of slide-down lets the panel be seen while it slides
            // in.
            if (animation == animationSlideDown) {
                findViewById<View>(ViewIds.vFilterBackground).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.llFilterSlider).visibility = View.VISIBLE
            }
        }
    }

    override fun doLogout() {
        logout()
    }

    override fun closeActivity() {
        finish()
    }

    override fun passString(stringRes: Int): String {
        return getString(stringRes)
    }

    override fun showDateDialog(startDate: Calendar, endDate: Calendar, resultInterface: SelectDatePeriodResult) {
        val datePicker = DatePeriodDialog(this, startDate, endDate, resultInterface)
        // Clears the title and requests a window without a title bar before showing the period
        // picker.
        datePicker.setTitle("")
        datePicker.requestWindowFeature(Window.FEATURE_NO_TITLE)
        datePicker.show()
    }

    override fun openDetail(start: Calendar, end: Calendar, detail: Detail, info: ReportRoute, view: View) {
        RoutesReportsDetailActivity.launch(this, start, end, detail, info, view)
    }

    override fun showVehiclesDialog(title: String, selectAllText: String, options: List<MultiOption>, vehiclesResult: MultiOptionResult) {
        val vehicles = MultiOptionDialog(this, title, selectAllText, options, vehiclesResult)
        vehicles.setTitle("")
        vehicles.requestWindowFeature(Window.FEATURE_NO_TITLE)
        vehicles.show()
    }

    private fun initObservers() {
        // The view model's observer is bound to this activity's lifecycle; removeDataObserver lets
        // the view model detach it earlier.
        carDataUpdater.observe(this, viewModel.carDataObserver)

        // A null access value is ignored; if the routes report flag is false, the activity
        // finishes.
        loginManager.getAccessLiveData().observe(this, Observer<Access> { access ->
            access?.let {
                if (!it.reports.routes) {
                    finish()
                }
            }
        })
    }

    override fun removeDataObserver(observer: Observer<CarDataWrapper>) {
        carDataUpdater.removeObserver(observer)
    }

    override fun passDimensionPixelSize(res: Int): Int {
        return resources.getDimensionPixelSize(res)
    }

    private fun initToolbar() {
        // The cast throws if the toolbar fragment is missing or has another type.
        val toolbar = supportFragmentManager.findFragmentById(R.id.search_toolbar) as SearchToolbar
        toolbar.initToolbar()
        toolbar.setTitle(getString(R.string.reports_routes_title))
        toolbar.setHint(getString(R.string.reports_routes_search_hint))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setSearchInterface(object : SearchToolbarInterface {
            override fun onActionDone(toolbar: Toolbar) {
                // Restores the up arrow after the search action is done.
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }

            override fun onSearchPhrase(phrase: String) {
                // Each phrase goes to the view model, which does the filtering.
                viewModel.onSearch(phrase)
            }
        })
    }
}
