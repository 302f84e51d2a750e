/*
 * Shows driving behaviour on a map, with a bottom-sheet list, a date bar with previous and next
 * arrows, and a car-or-driver filter. onViewCreated injects dependencies and builds the view
 * model, which also gets the map callback, the list adapter and the shared car data. onStart
 * subscribes to the view model's Rx streams and adds a layout listener, and onStop clears both, so
 * UI updates apply only while started. The view model pushes full-screen mode, date text, next
 * arrow state, list items, filter texts and loading state, and the fragment applies each on the
 * main thread. A chosen car or driver id comes back from a filter screen and goes to the view
 * model, and the fragment also serves it as its contract view.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map

import android.animation.ValueAnimator
import android.app.Activity
import android.app.DatePickerDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.maps.SupportMapFragment
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.app.CarDataUpdaterLiveData
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.dialogs.BehaviorChooseCarOrDriverDialog
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.behavior_filter.BehaviorFilterActivity
import com.lanmenia.app.ui.menu_behaviour.MenuBehaviorFragment
import com.lanmenia.app.ui.menu_behaviour.fragments.map.viewmodel.BehaviorMapViewModel
import com.lanmenia.app.ui.menu_behaviour.fragments.map.viewmodel.BehaviorMapViewModelFactory
import com.lanmenia.app.utils.MarkerIconGenerator
import draugiemgroup.mapon.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.Retrofit
import java.util.Calendar
import javax.inject.Inject

class BehaviorMapFragment : Fragment(), BehaviorMapContractView,
    BehaviorChooseCarOrDriverDialog.ChooseCarOrDriverResult, BaseApiViewInterface {
    companion object {
        fun newInstance(): Fragment {
            return BehaviorMapFragment()
        }
    }

    @Inject
    lateinit var loginManager: LoginManager
    @Inject
    lateinit var retrofit: Retrofit

    /**
     * Set in onViewCreated, and read by subscribeToCarData right after, so it must not be used
     * before the view is created.
     */
    lateinit var carDataUpdater : CarDataUpdaterLiveData
    /**
     * Null until onViewCreated builds it, and every use goes through a null check, so calls made
     * before then are skipped.
     */
    private var viewModel: BehaviorMapViewModel? = null
    /**
     * Only cleared, never disposed, so the same container can take new subscriptions on each
     * onStart.
     */
    private val disposable = CompositeDisposable()
    private var adapter: BaseItemAdapter? = null
    private var chooseCarDriverDialog: BehaviorChooseCarOrDriverDialog? = null

    /**
     * These codes tell the car and driver filter results apart in onActivityResult.
     */
    private val REQUEST_CHOOSE_CAR = 10001
    private val REQUEST_CHOOSE_DRIVER = 10002

    private val bottomBehaviour: BottomSheetBehavior<RecyclerView>
        // Resolved on each use, so it must not be read before the view exists; it is always the
        // behavior of the list in the current view, also after the view is made again.
        get() = BottomSheetBehavior.from<RecyclerView>(view!!.findViewById<RecyclerView>(ViewIds.rvInfoList))

    // Keeps the list height in sync with the coordinator height whenever it changes
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Last coordinator height that was applied. It starts at 0, so the first layout with a
        // real height sizes the list.
        var lastHeight: Int = 0
        override fun onGlobalLayout() {
            if (view!!.findViewById<CoordinatorLayout>(ViewIds.mainCoordinator).height != lastHeight) {
                lastHeight =
                        view!!.findViewById<CoordinatorLayout>(ViewIds.mainCoordinator).height
                // The list is kept shorter than the coordinator by the dp_96 dimension. For
                // example, a 1200 px coordinator with dp_96 at 250 px gives the list 950 px.
                val newHeight = view!!.findViewById<CoordinatorLayout>(ViewIds.mainCoordinator).height - resources.getDimensionPixelSize(R.dimen.dp_96)
                val param = view!!.findViewById<RecyclerView>(ViewIds.rvInfoList).layoutParams
                param.height = newHeight
                view!!.findViewById<RecyclerView>(ViewIds.rvInfoList).layoutParams = param
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_behavior_map, container, false)

    /**
     * Streams are subscribed and the list height listener added here, and both are cleared in
     * onStop, so UI updates only arrive while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        subscribeToViewModel()
        addGlobalLayoutListener()
    }


    override fun onStop() {
        super.onStop()
        // Disposes every stream subscription made in onStart, so no view update arrives while
        // stopped.
        disposable.clear()
        // The same listener object added in onStart is removed here, so each start adds it once
        // and each stop removes it.
        view!!.findViewById<CoordinatorLayout>(ViewIds.mainCoordinator).viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        // The next start may bring a new view, whose list is sized even if its coordinator is as high
        globalLayoutListener.lastHeight = 0
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let {
            (it.applicationContext as App).getAppComponent().inject(this)
            carDataUpdater = (it.applicationContext as App).getAppComponent().getCarDataUpdater()
            val apiHandler = ApiErrorHandler(it, this, this)
            // ViewModelProviders returns the view model already held for this fragment if there is
            // one, so the factory builds it only the first time.
            viewModel = ViewModelProviders.of(this,BehaviorMapViewModelFactory(this, loginManager, retrofit, apiHandler, MarkerIconGenerator(it))).get(BehaviorMapViewModel::class.java)
        }
        // Bound to the fragment's lifecycle, so car data reaches the view model only while the
        // fragment is started.
        subscribeToCarData()
        // The map fragment is a child fragment, and the view model receives the map once it is
        // ready.
        initMap()
        initList()
        initViews()
    }

    private fun initList() {
        context?.let { ctx ->
            viewModel?.let {
                adapter = BaseItemAdapter(ctx, it)
                // Item changes do not resize the list; its height is set only by the layout
                // listener.
                view!!.findViewById<RecyclerView>(ViewIds.rvInfoList).setHasFixedSize(true)
                view!!.findViewById<RecyclerView>(ViewIds.rvInfoList).layoutManager = LinearLayoutManager(context)
                view!!.findViewById<RecyclerView>(ViewIds.rvInfoList).adapter = adapter
            }
        }
    }

    private fun initMap() {
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(viewModel)
    }

    private fun initViews() {
        view!!.findViewById<ImageView>(ViewIds.ivArrowRight).setOnClickListener {
            viewModel?.onNextClicked()
        }
        view!!.findViewById<ImageView>(ViewIds.ivArrowLeft).setOnClickListener {
            viewModel?.onPrevClicked()
        }
        // The calendar button asks the view model, which calls back into showDatesDialog with the
        // dates to show.
        view!!.findViewById<LinearLayout>(ViewIds.ivCalendar).setOnClickListener {
            viewModel?.showDatePicker()
        }
        view!!.findViewById<TextView>(ViewIds.tvFilter).setOnClickListener {
            showChooseCarOrDriver()

            context?.let {
                (it.applicationContext as App).trackEvent("DrivingBehavior", "map filter")
            }
        }
    }

    override fun closeActivity() {
        // Other host activity types are left open.
        if(activity is BaseActivity) {
            (activity as BaseActivity).finish()
        }
    }


    /**
     * Both margins fall back to 0 when the fragment has no context.
     */
    override fun passBottomMargin(): Int = context?.resources?.getDimensionPixelSize(R.dimen.dp_96) ?: 0
    override fun passTopMargin(): Int = context?.resources?.getDimensionPixelSize(R.dimen.dp_150) ?: 0

    private fun subscribeToCarData() {
        carDataUpdater.observe(this, android.arch.lifecycle.Observer {
            viewModel?.onCarData(it)
        })
    }

    private fun subscribeToViewModel() {
        viewModel?.let {
            // Each stream is moved to the main thread before it touches views.
            disposable.add(it.observeFullScreenMode().observeOn(AndroidSchedulers.mainThread()).subscribe { toggleFullScreen(it) })
            disposable.add(it.observeDatesText().observeOn(AndroidSchedulers.mainThread()).subscribe { updateDatesText(it) })
            disposable.add(it.observeNextButtonState().observeOn(AndroidSchedulers.mainThread()).subscribe { updateNextButtonState(it) })
            disposable.add(it.observeListData().observeOn(AndroidSchedulers.mainThread()).subscribe { adapter?.setItems(it) })
            // The title stream carries a string resource id, which is resolved here.
            disposable.add(it.observeFilterTitle().observeOn(AndroidSchedulers.mainThread()).subscribe { view!!.findViewById<TextView>(ViewIds.tvFilterTitle).text = getString(it) })
            disposable.add(it.observeFilterSubtitle().observeOn(AndroidSchedulers.mainThread()).subscribe { view!!.findViewById<TextView>(ViewIds.tvFilterSubtitle).text = it })
            // Any value other than true hides the full-screen loader.
            disposable.add(it.observeLoadingState().observeOn(AndroidSchedulers.mainThread()).subscribe { view!!.findViewById<RelativeLayout>(ViewIds.rlLoaderFull).visibility = if(it == true) View.VISIBLE else View.GONE })
        }
    }

    private fun updateDatesText(text: String) {
        view!!.findViewById<TextView>(ViewIds.tvDateText).text = text
    }

    private fun toggleFullScreen(isFullScreen: Boolean) {
        (parentFragment as MenuBehaviorFragment).toggleToolbar(!isFullScreen)
        animateFilter(isFullScreen)
        animateBottomSheet(isFullScreen)

    }

    private fun animateBottomSheet(isFullScreen: Boolean) {
        if(isFullScreen) {
            // Hideable is set first so the sheet may take the hidden state.
            bottomBehaviour.isHideable = true
            bottomBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            // Turned off again so the collapsed sheet cannot be swiped away outside full-screen
            // mode.
            bottomBehaviour.isHideable = false
            bottomBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun animateFilter(hideFilter: Boolean) {
        // Hiding animates the top margin from dp_96 to 0, and showing animates it from 0 to dp_96.
        val start = if(!hideFilter) 0 else resources.getDimensionPixelSize(R.dimen.dp_96)
        val end = if(hideFilter) 0 else resources.getDimensionPixelSize(R.dimen.dp_96)

        val params = view!!.findViewById<RelativeLayout>(ViewIds.rlFilter).layoutParams as RelativeLayout.LayoutParams
        // A repeated mode finds the margin already at its target and starts no animation.
        if(params.topMargin == end) {
            return
        }
        val anim = ValueAnimator.ofInt(start, end)
        anim.addUpdateListener { valueAnimator ->
            //Update top margin
            val value = valueAnimator.animatedValue as Int
            // The same params object is changed on each frame, and requestLayout makes the new
            // margin take effect.
            params.topMargin = value
            view!!.findViewById<RelativeLayout>(ViewIds.rlFilter).requestLayout()
        }
        anim.duration = 200
        anim.start()
    }

    private fun updateNextButtonState(isEnabled: Boolean) {
        // When disabled, the next arrow shows at half opacity and ignores taps.
        val alpha = if(isEnabled) 1f else .5f
        view!!.findViewById<ImageView>(ViewIds.ivArrowRight).alpha = alpha
        view!!.findViewById<ImageView>(ViewIds.ivArrowRight).isEnabled = isEnabled
    }

    fun showChooseCarOrDriver() {
        // The dialog is made once and kept, but its counts are refreshed on every show, with 0
        // when the view model is missing.
        if(chooseCarDriverDialog == null) {
            context?.let {
                chooseCarDriverDialog = BehaviorChooseCarOrDriverDialog(it, this)
            }
        }
        chooseCarDriverDialog?.setCarCount(viewModel?.getCarCount() ?: 0)
        chooseCarDriverDialog?.setDriverCount(viewModel?.getDriverCount() ?: 0)
        chooseCarDriverDialog?.show()
    }

    override fun onCarChosen() {
        // The chooser is dismissed before the filter screen opens, and the result returns through
        // onActivityResult.
        chooseCarDriverDialog?.dismiss()
        BehaviorFilterActivity.startForResult(this, BehaviorFilterActivity.getTypeCar(), REQUEST_CHOOSE_CAR)
    }

    override fun onDriverChosen() {
        chooseCarDriverDialog?.dismiss()
        BehaviorFilterActivity.startForResult(this, BehaviorFilterActivity.getTypeDriver(), REQUEST_CHOOSE_DRIVER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == REQUEST_CHOOSE_CAR) {
            // A cancelled or failed pick reopens the chooser, while an OK result with no id
            // changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                // The filter screen returns the chosen id under this extra key.
                val carId = data?.getStringExtra("car_id")

                if(carId != null) {
                    viewModel?.setCarId(carId)
                }
            } else {
                showChooseCarOrDriver()
            }
        } else if(requestCode == REQUEST_CHOOSE_DRIVER) {
            if (resultCode == Activity.RESULT_OK) {
                // Driver results use their own extra key, read the same way as the car id.
                val driverId = data?.getStringExtra("driver_id")

                if(driverId != null) {
                    viewModel?.setDriverId(driverId)
                }
            } else {
                showChooseCarOrDriver()
            }
        }
    }

    fun addGlobalLayoutListener() {
        view!!.findViewById<CoordinatorLayout>(ViewIds.mainCoordinator).viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun showDatesDialog(currentDate: Calendar, maxDate: Calendar, result: DatePickerDialog.OnDateSetListener) {
        // Calendar months count from zero, as DatePickerDialog expects, so the month is passed on
        // unchanged.
        var dialog = DatePickerDialog(getContext(),
            result,
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)
        )
        // Dates after maxDate cannot be picked.
        dialog.datePicker.maxDate = maxDate.timeInMillis

        // The title is emptied and the no-title feature asked for before show, so the dialog shows
        // only the picker.
        dialog.setTitle("")
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }

    override fun openEventDetail(title: String, id: String, eventId: String, type: String, startMillis: Long, endMillis: Long) {
        // Nothing opens when the fragment has no context.
        this.context?.let { BehaviorEventActivity.start(it, title, id, eventId, type, startMillis, endMillis) }
    }

    /**
     * Returns 0 for any dimension while the fragment has no context.
     */
    override fun passDimensionPixelSize(res: Int) = this.context?.resources?.getDimensionPixelSize(res) ?: 0
    override fun doLogout() {
    }


}
