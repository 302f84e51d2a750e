/*
 * Shows the behavior detail list for one id over a date period and lets the user step or pick that
 * period. The launch extras written by start() supply the id, title, dates and type to the lazily
 * built view model. The view model publishes list items, loading state, the date label and the
 * next-button state as Rx streams. The activity subscribes to these in onStart and drops the
 * subscriptions in onStop. Button taps go to the view model, which calls back through the contract
 * methods to show dialogs, open events or close the screen.
 */
package com.lanmenia.app.ui.behavior_detail

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.dialogs.DatePeriodDialog
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.ui.behavior_detail.domain.viewmodel.BehaviorDetailViewModel
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import draugiemgroup.mapon.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.Calendar

class BehaviorDetailActivity : BaseActivity(), BehaviorDetailContract.View, BaseApiViewInterface {

    /**
     * Built on first access, because it reads the launch intent. Missing extras fall back to 0, or
     * -1 for the type. ViewModelProviders keeps one view model per activity across configuration
     * changes, so the factory and its arguments are used only the first time; the kept view model is
     * then pointed at this activity and its error handler.
     */
    private val viewModel by lazy {
        val service = retrofit.create(DriversService::class.java)
        val carService = retrofit.create(CarService::class.java)
        val startDate = intent.getLongExtra("start", 0)
        val endDate = intent.getLongExtra("end", 0)
        val id = intent.getIntExtra("id", 0)
        val type = intent.getIntExtra("type", -1)

        val apiErrorHandler = ApiErrorHandler(this, this, this)

        val factory = BehaviorDetailViewModel.Factory(
                service,
                carService,
                loginManager,
                startDate,
                endDate,
                id,
                type,
                this,
                apiErrorHandler
        )

        ViewModelProviders.of(this, factory).get(BehaviorDetailViewModel::class.java)
            .also { it.view = this; it.apiErrorHandler = apiErrorHandler }
    }

    /**
     * Lazy, and first touched in initList, so the view model is built during onCreate. It is not
     * built when the first stream subscription happens.
     */
    private val adapter by lazy {
        BaseItemAdapter(this, viewModel.getClickListener())
    }

    /**
     * Holds the four stream subscriptions for the current start/stop cycle. It is cleared rather
     * than disposed, so it can be reused on the next onStart.
     */
    private val disposable = CompositeDisposable()

    companion object {
        // The extra keys written here must match those read by the view model initializer ("id",
        // "start", "end", "type") and by initToolbar ("name").
        fun start(ctx: Context, id: Int, name: String,
                  start: Long,
                  end: Long,
                  type: Int) {
            val intent = Intent(ctx, BehaviorDetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("name", name)
            intent.putExtra("start", start)
            intent.putExtra("end", end)
            intent.putExtra("type", type)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_behavior_detail)
        initToolbar()
        // Must run before anything subscribes, because populateList pushes items into the adapter
        // this attaches.
        initList()
        initViews()
        initObservers()
        (application as App).trackEvent("BehaviorDetail", "open")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes the screen, but the item is still passed to super, and super's result is
        // returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initObservers() {
        // Car data updates are forwarded only when non-null, and only while this activity's
        // lifecycle is active.
        App.getInstance().getLiveDataProvider().getCarDataUpdater().observe(this, Observer<CarDataWrapper> {
            if (it != null) {
                viewModel.onCarData(it)
            }
        })
        // Leave the screen once behavior analysis access is revoked
        loginManager.getAccessLiveData().observe(this, Observer<Access> {
            it?.let {
                if (!it.behaviorAnalysis) {
                    finish()
                }
            }
        })
    }

    private fun initViews() {
        // The arrows and the calendar only notify the view model. The new period reaches the UI
        // through the datesText, listData and nextButton streams.
        val nextButton = findViewById<ImageView>(ViewIds.ivArrowRight)
        nextButton.setOnClickListener {
            viewModel.onNextPeriod()
        }
        val prevButton = findViewById<ImageView>(ViewIds.ivArrowLeft)

        prevButton.setOnClickListener {
            viewModel.onPrevPeriod()
        }

        val ivCalendar = findViewById<LinearLayout>(ViewIds.ivCalendar)
        ivCalendar.setOnClickListener {
            viewModel.onDateSet()
        }
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The action bar title is hidden; the screen title is shown in tvTitle instead.
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        val tvTitle = findViewById<TextView>(ViewIds.tvTitle)
        // A missing "name" extra shows an empty title rather than failing.
        tvTitle.text = intent.getStringExtra("name") ?: ""
    }

    private fun initList() {
        val recycler = findViewById<RecyclerView>(ViewIds.recycler)
        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // Subscribing on every onStart, paired with clearing in onStop, means no updates reach
        // views while the activity is stopped.
        subscribeToViewModel()
    }

    override fun onStop() {
        super.onStop()
        // clear() disposes the current subscriptions while leaving the container usable for the
        // next subscribeToViewModel.
        disposable.clear()
    }

    private fun subscribeToViewModel() {
        // Each stream is moved to the main thread before touching views, since the view model may
        // emit from other threads.
        disposable.add(viewModel.listData().observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { populateList(it) }))
        disposable.add(viewModel.loadingState().observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { toggleLoader(it) }))
        disposable.add(viewModel.datesText().observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { updateDatesText(it) }))
        disposable.add(viewModel.nextButton().observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { updateNextButton(it) }))
        // Called after the four subscriptions exist, so they are attached before the view model
        // starts work. It runs again on every return to the foreground.
        viewModel.start()
    }

    private fun updateDatesText(text: String) {
        val textView = findViewById<TextView>(ViewIds.tvDateText)
        textView.text = text
    }

    override fun doLogout() {
       logout()
    }

    private fun populateList(items: List<BaseAdapterItem>) {
        adapter.updateItems(items)
    }

    private fun toggleLoader(show: Boolean) {
        // GONE, not INVISIBLE, so the hidden loader takes no layout space.
        val layout = findViewById<RelativeLayout>(ViewIds.rlLoaderFull)
        if (show) {
            layout.visibility = View.VISIBLE
        } else {
            layout.visibility = View.GONE
        }
    }

    /**
     * Lets the view model resolve string resources through the activity without holding a Context
     * of its own.
     */
    override fun passString(stringRes: Int): String {
        return getString(stringRes)
    }

    private fun updateNextButton(enable: Boolean) {
        val ivArrow = findViewById<ImageView>(ViewIds.ivArrowRight)
        ivArrow.isEnabled = enable
        // Disabling blocks taps, and the image is swapped as well so the arrow also looks
        // inactive.
        if (enable) {
            findViewById<ImageView>(ViewIds.ivArrowRight).setImageResource(R.drawable.ic_arrow_detail_right)
        } else {
            findViewById<ImageView>(ViewIds.ivArrowRight).setImageResource(R.drawable.ic_arrow_detail_right_inactive)
        }
    }

    override fun closeActivity() {
        finish()
    }

    override fun passDimensionPixelSize(resId: Int): Int {
        return resources.getDimensionPixelSize(resId)
    }

    /**
     * The chosen dates come back through datesResult, not through a return value here.
     */
    override fun showDatePeriodDialog(startCalendar: Calendar, endCalendar: Calendar, datesResult: SelectDatePeriodResult) {
        DatePeriodDialog(this, startCalendar, endCalendar, datesResult).show()
    }

    /**
     * Passes the event's identifiers and the current period on to the event screen.
     */
    override fun openEventDetail(title: String, id: String, eventId: String, type: String, startDate: Long, endDate: Long) {
        BehaviorEventActivity.start(this, title, id, eventId, type, startDate, endDate)
    }
}
