/*
 * Shows the detail screen for one route report. The screen has a header summarising the vehicle
 * and route, and a paged list of stops supplied by the view model. launch packs the date range,
 * vehicle detail and route into intent extras, and can start a shared-element transition keyed by
 * the car id. onCreate reads the extras back, fills the header, builds the view model and gates
 * the first data load: loadData runs once, after both onStart and the end of the enter transition
 * have signalled. The list and loader streams are subscribed in onStart and cleared in onStop, and
 * they feed the adapter and the full-screen loader.
 */
package com.lanmenia.app.ui.reports_routes_detail

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.transition.Transition
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.ui.car_detail.fragments.alerts.adapter.items.LoadingItem
import com.lanmenia.app.ui.car_detail.fragments.alerts.custom.EndlessRecyclerView
import com.lanmenia.app.ui.event_map.EventMapActivity
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.reports_routes.domain.model.ReportRoute
import com.lanmenia.app.ui.reports_routes_detail.domain.model.RouteStopItemData
import com.lanmenia.app.ui.reports_routes_detail.domain.viewmodel.RoutesReportsDetailViewModel
import com.lanmenia.app.ui.reports_routes_detail.domain.viewmodel.RoutesReportsDetailViewModelFactory
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.utils.CarIconMapper
import com.lanmenia.app.utils.DateUtil
import com.lanmenia.app.utils.FuelUtils
import com.lanmenia.app.utils.NumberUtils
import com.lanmenia.app.utils.ScreenUtils

import draugiemgroup.mapon.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.text.DecimalFormat
import java.util.Calendar

class RoutesReportsDetailActivity : BaseActivity(), RoutesReportsDetailContract.View, BaseApiViewInterface {

    companion object {

        /**
         * The shared element's name is the car id as a string; populateViews gives llMain the same
         * name, and the two must match for the transition to pair the views.
         */
        fun launch(context: Activity, start: Calendar, end: Calendar, detail: Detail, reportRoute: ReportRoute, rowContainer: View) {
            val intent = Intent(context, RoutesReportsDetailActivity::class.java)
            // These extra keys ("open", "end", "detail", "report_route") are read back by the same
            // strings in onCreate, so renaming one side alone breaks the cast there.
            intent.putExtra("open", start)
            intent.putExtra("end", end)
            intent.putExtra("detail", detail)
            intent.putExtra("report_route", reportRoute)

            if (ScreenUtils.supportsTransitions()) {
                val option = ActivityOptionsCompat.makeSceneTransitionAnimation(context,
                    android.support.v4.util.Pair.create(rowContainer, reportRoute.carId.toString()))
                context.startActivity(intent, option.toBundle())
            } else context.startActivity(intent)
        }
    }

    private lateinit var start: Calendar
    private lateinit var end: Calendar
    private lateinit var detail: Detail
    private lateinit var reportRoute: ReportRoute

    lateinit var viewModel: RoutesReportsDetailViewModel
    lateinit var adapter: BaseItemAdapter
    private val disposable = CompositeDisposable()
    /**
     * A PublishSubject only reaches current subscribers. This works because subscribeToViewModel
     * subscribes in onCreate, before the first onStart emits.
     */
    private val activityStarted: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * A BehaviorSubject keeps its last value. Without transitions, onCreate emits true here before
     * subscribeToViewModel subscribes, and the replayed value is what lets combineLatest fire.
     */
    private val transitionEnded: BehaviorSubject<Boolean> = BehaviorSubject.create()

    private fun subscribeToViewModel() {
        // Finishes the screen once access says route reports are not allowed; a null access,
        // reports or routes value leaves the screen open.
        getLoginManager().getAccessLiveData().observe(this, Observer<Access> { access ->
            access?.reports?.routes?.let {
                if (!it) {
                    finish()
                }
            }
        })

        // Load data once the activity has started and the enter transition has finished
        Observable.combineLatest(activityStarted, transitionEnded) { _, _ ->
            return@combineLatest true
        }.observeOn(AndroidSchedulers.mainThread())
            .firstElement()
            .subscribe {
                // firstElement means later onStart emissions, after returning from another screen,
                // do not load the data again.
                viewModel.loadData()
            }
    }

    private fun initViews() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            it.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        }

        findViewById<EndlessRecyclerView>(ViewIds.recycler).let {
            // The adapter takes its click listener from the view model, so initViews must run
            // after viewModel is assigned in onCreate.
            adapter = BaseItemAdapter(this, viewModel.getItemClickListener())
            it.setAdapter(adapter)
            it.setLayoutManager(LinearLayoutManager(this))
            // Load-more requests go to the view model. Endless loading stays off until
            // populateList applies the flag from the first page.
            it.setListener(viewModel.getLoadMoreListener())
            it.setHasFixedSize(true)
            it.setLifecycle(lifecycle)
        }
    }

    private fun populateViews() {
        findViewById<TextView>(ViewIds.tvCarName).let { it.text = detail.nr }
        findViewById<TextView>(ViewIds.tvCarLabel).let { it.text = detail.label }

        // Joins the driver names with ", ", so ["A", "B"] becomes "A, B". An empty driver list
        // hides the whole drivers row instead.
        if (!reportRoute.drivers.isEmpty()) {
            val driversString = StringBuilder()

            for (i in reportRoute.drivers.indices) {
                if (i != 0) driversString.append(", ")
                driversString.append(reportRoute.drivers[i])
            }

            findViewById<LinearLayout>(ViewIds.rlDrivers).let { it.visibility = View.VISIBLE }
            findViewById<TextView>(ViewIds.tvDrivers).let { it.text = driversString.toString() }
        } else {
            findViewById<LinearLayout>(ViewIds.rlDrivers).let {
                it.visibility = View.GONE
            }
        }

        // formatAvgFuel returns a pair whose first value is the number text and whose second value
        // is the unit text.
        FuelUtils.formatAvgFuel(reportRoute.avgFuel,
            getLoginManager().getDistanceUnit(),
            getLoginManager().getFuelUnit(),
            this@RoutesReportsDetailActivity).let {
            findViewById<TextView>(ViewIds.tvFuelUnit).let { fuelUnit ->
                fuelUnit.text = it.second
            }

            findViewById<TextView>(ViewIds.tvFuelValue).let { fuelValue ->
                fuelValue.text = it.first
            }
        }

        findViewById<TextView>(ViewIds.tvDistanceValue).let {
            // The distance is turned into a string here and parsed back in formatDistance, which
            // converts it to miles when kilometers are off.
            it.text = formatDistance(reportRoute.distance.toString(), getLoginManager().useKilometers())
        }

        findViewById<TextView>(ViewIds.tvDrivingValue).let {
            it.text = DateUtil.formatDuration(reportRoute.timeDriven)
        }

        findViewById<TextView>(ViewIds.tvStoppedValue).let {
            it.text = DateUtil.formatDuration(reportRoute.timeStopped)
        }

        findViewById<ImageView>(ViewIds.carIcon).let {
            it.setImageResource(CarIconMapper.getIconResource(detail.icon))
            it.visibility = View.VISIBLE
        }

        findViewById<FrameLayout>(ViewIds.llMain).let {
            ViewCompat.setTransitionName(it, reportRoute.carId.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_reports_routes_detail)

        // Turns endless scrolling off before any data arrives, so an empty list cannot trigger a
        // load-more. populateList sets the real flag.
        findViewById<EndlessRecyclerView>(ViewIds.recycler).endlessDisabled = true
        // Holds the enter transition until the header views are filled; it is released after
        // populateViews, further down.
        supportPostponeEnterTransition()

        intent.let {
            start = it.getSerializableExtra("open") as Calendar
            end = it.getSerializableExtra("end") as Calendar
            detail = it.getSerializableExtra("detail") as Detail
            reportRoute = it.getSerializableExtra("report_route") as ReportRoute
        }

        populateViews()

        if (ScreenUtils.supportsTransitions()) {
            window.sharedElementEnterTransition.addListener(object : Transition.TransitionListener {
                override fun onTransitionStart(transition: Transition?) {}
                override fun onTransitionPause(transition: Transition?) {}
                override fun onTransitionCancel(transition: Transition?) {}
                override fun onTransitionResume(transition: Transition?) {}
                override fun onTransitionEnd(transition: Transition?) {
                    // The hasValue check keeps transitionEnded to a single emission. The listener
                    // then removes itself so it does not fire for later transitions.
                    if (!transitionEnded.hasValue()) transitionEnded.onNext(true)

                    if (ScreenUtils.supportsTransitions()) window.sharedElementEnterTransition.removeListener(this)
                }
            })
        } else transitionEnded.onNext(true)

        supportStartPostponedEnterTransition()
        // The activity is passed as the view, and also three times to ApiErrorHandler, which is
        // how closeActivity, doLogout and passContext get called back.
        viewModel = ViewModelProviders.of(this, RoutesReportsDetailViewModelFactory(getLoginManager(), getRetrofit(),
            start, end, detail, this, ApiErrorHandler(this, this, this))).get(RoutesReportsDetailViewModel::class.java)
        initViews()
        // Must follow the viewModel assignment, because the gate calls viewModel.loadData, and
        // must come before onStart, because activityStarted does not replay.
        subscribeToViewModel()

        App.getInstance().trackEvent("ReportsRoutesDetail", "open")
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            // Finishing after the transition plays the shared element back to the originating row.
            supportFinishAfterTransition()
        } else return super.onOptionsItemSelected(item)

        return true
    }

    override fun onStart() {
        super.onStart()
        // Observers are rebuilt on every start and cleared in onStop, so list and loader updates
        // reach the views only while the activity is started.
        initObservers()
        activityStarted.onNext(true)
    }

    private fun initObservers() {
        // The pair carries the endless-disabled flag first and the items second; the arguments are
        // swapped to match populateList's order.
        disposable.add(viewModel.getListObservable().observeOn(AndroidSchedulers.mainThread())
            .subscribe { populateList(it.second, it.first) })

        disposable.add(viewModel.getLoaderObservable().observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                toggleLoader(it)
            })
    }

    override fun onStop() {
        super.onStop()
        disposable.clear()
    }

    private fun populateList(list: List<BaseAdapterItem>, endlessDisabled: Boolean) {
        // The loading placeholder is removed before the new page is appended, so it never sits in
        // the middle of the list. The recycler's loading state is then reset so the next load-more
        // can fire.
        adapter.removeItem(LoadingItem.getId())
        adapter.addItems(list)
        findViewById<EndlessRecyclerView>(ViewIds.recycler).let {
            it.setLoading(false)
            // A true value here stops further load-more requests, which is how the last page is
            // marked.
            it.endlessDisabled = endlessDisabled
        }
    }

    override fun closeActivity() {
        finish()
    }

    override fun openLocation(data: RouteStopItemData, container: View) {
        EventMapActivity.start(this, data, container)
    }

    private fun toggleLoader(show: Boolean) {
       findViewById<RelativeLayout>(ViewIds.rlLoaderFull).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun formatDistance(distance: String, useKilometers: Boolean): String {
        // A blank distance gives an empty string, as does a NumberFormatException thrown while
        // parsing.
        if (!distance.isBlank()) {
            try {
                var extractedDistance = NumberUtils.parseDouble(distance)
                val unitString: String
                if (!useKilometers) {
                    // Kilometers to miles
                    extractedDistance /= FuelUtils.KM_IN_MILE
                    unitString = getString(R.string.unit_distance_mile)
                } else {
                    unitString = getString(R.string.unit_distance_kilometer)
                }
                // The "#.#" pattern keeps at most one decimal and drops a trailing zero, so 12.34
                // km becomes "12.3" and 5.0 becomes "5", each followed by a space and the unit
                // string.
                return DecimalFormat("#.#").format(extractedDistance) + " " + unitString
            } catch (e: NumberFormatException) {
                return ""
            }
        }
        return ""
    }

    override fun doLogout() {
        // Delegates to the base activity's logout when the API error handler asks for it.
        logout()
    }

    /**
     * Gives the error handler and view model the activity itself as their Context.
     */
    override fun passContext(): Context =  this
}
