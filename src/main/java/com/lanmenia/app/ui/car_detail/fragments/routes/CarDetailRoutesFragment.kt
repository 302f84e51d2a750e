/*
 * Shows a car's route history for a chosen time period as a Google map with a bottom-sheet list,
 * acting as the view side of a presenter contract. onViewCreated builds the presenter, which must
 * hand itself back through setPresenter before the map, list and buttons are wired, since those
 * call into it. The time range lives in an activity-scoped CarRoutesViewModel: arrow taps shift it
 * and ask the presenter for the new period, and each timePeriodUpdated emission triggers
 * loadPeriod. The presenter then drives the screen through the contract callbacks below, and
 * route-history access is rechecked on every resume.
 */
package com.lanmenia.app.ui.car_detail.fragments.routes

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.lanmenia.app.adapter.RoutesAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.dialogs.ShareLocationDialog
import com.lanmenia.app.fresh.dialogFragments.DayTimePickerDialogFragment
import com.lanmenia.app.fresh.viewModels.CarRoutesViewModel
import com.lanmenia.app.fresh.viewModels.TimePeriodSwitchDirection
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.car_detail.CarDetailActivity
import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.RouteParent
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.utils.MarkerIconGenerator
import com.tachogram.app.views.custom.ExpandableLayoutManager

import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.fragment_car_detail_routes.*

import java.util.Calendar

/**
 * Several callbacks cast the context or activity to CarDetailActivity, so this fragment relies on
 * being hosted by that activity.
 */
class CarDetailRoutesFragment : Fragment(),
        CarDetailRoutesContractView,
        OnMapReadyCallback,
        BaseApiViewInterface {
    /**
     * Assigned only through setPresenter, so any use before the presenter has called it throws as
     * an uninitialized lateinit.
     */
    private lateinit var presenter: CarDetailRoutesContractPresenter

    private lateinit var adapter: RoutesAdapter

    /**
     * Set in initList, and only when a context is available.
     */
    lateinit var bottomBehaviour: BottomSheetBehavior<RecyclerView>

    /**
     * Scoped to the activity, so the range outlives this fragment's view and is the same instance
     * any other ViewModelProviders.of call on that activity gets. Kotlin's lazy keeps its first
     * result, so a first read while detached stores null for good.
     */
    private val viewModelDelegate = lazy {
        activity?.let {
            ViewModelProviders.of(it, CarRoutesViewModel.Factory(App.getInstance().prefs))
                    .get(CarRoutesViewModel::class.java)
        }
    }

    private fun checkRouteHistoryAccess() {
        // The live data value is null until it has emitted, which the check below treats as no
        // access.
        val access = (activity as CarDetailActivity).loginManager.getAccessLiveData().value
        // Null access or a null flag count as no access; only an explicit true keeps this page.
        if (access?.routeHistory != true) {
            // Posted: the pager can't be rebuilt while its fragments are being resumed.
            view?.post { (activity as CarDetailActivity?)?.onFragmentNoPermission() }
        }
    }

    private fun initButtons() {
        ivArrowLeft.setOnClickListener {
            // The view model shifts its range first so loadPrevious receives the already moved
            // calendars; with no view model both ends fall back to the current time.
            viewModel?.jumpTimePeriod(TimePeriodSwitchDirection.BACKWARD)
            presenter.loadPrevious(viewModel?.fromCalendar
                    ?: Calendar.getInstance(), viewModel?.toCalendar
                    ?: Calendar.getInstance())
        }

        ivArrowRight.setOnClickListener {
            // Same order as the left arrow, stepping forward instead.
            viewModel?.jumpTimePeriod(TimePeriodSwitchDirection.FORWARD)
            presenter.loadNext(viewModel?.fromCalendar
                    ?: Calendar.getInstance(), viewModel?.toCalendar
                    ?: Calendar.getInstance())
        }


        ivCalendar.setOnClickListener {
            presenter.openCalendar()
        }
    }

    private fun initList() {
        context?.let {
            // BottomSheetBehavior.from throws unless rvInfoList sits in a CoordinatorLayout with a
            // bottom sheet behavior. The adapter takes presenter.adapterListener(), so the
            // presenter must already be set.
            bottomBehaviour = BottomSheetBehavior.from(rvInfoList)
            adapter = RoutesAdapter(it, (it as CarDetailActivity).loginManager, presenter.adapterListener())
            rvInfoList.layoutManager = ExpandableLayoutManager(it)
            rvInfoList.setHasFixedSize(true)
            rvInfoList.adapter = adapter
        }
    }

    private fun initMap() {
        // The cast fails unless R.id.map holds a SupportMapFragment; getMapAsync later calls
        // onMapReady on this fragment.
        val fragment = (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
        fragment.getMapAsync(this)
    }

    companion object {
        fun newInstance(detail: Detail): CarDetailRoutesFragment {
            val fragment = CarDetailRoutesFragment()
            val args = Bundle()
            // The "detail" key must match the one onViewCreated reads back.
            args.putSerializable("detail", detail)
            fragment.arguments = args
            return fragment
        }
    }

    private val viewModel: CarRoutesViewModel? by viewModelDelegate

    // Keeps the bottom sheet list height matched to the coordinator height
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        var lastHeight: Int = 0

        override fun onGlobalLayout() {
            // Only a changed height is acted on: assigning layoutParams requests another layout
            // pass, which would call this listener again and loop without the check. Example: an
            // 1800 px coordinator with dp_96 resolving to 288 px gives the list 1512 px.
            if (lastHeight != mainCoordinator.height) {
                lastHeight = mainCoordinator.height

                val bottomListHeight = mainCoordinator.height -
                        resources.getDimensionPixelSize(R.dimen.dp_96)

                val params = rvInfoList.layoutParams
                params.height = bottomListHeight
                rvInfoList.layoutParams = params
            }
        }
    }

    fun refreshBottomSheetHeight() {
        // Stays registered until onStop removes it. A new view's list has its layout height again,
        // so the last height is forgotten.
        globalLayoutListener.lastHeight = 0
        mainCoordinator.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is built but not stored here; it arrives through setPresenter. Its
        // starting range comes from the view model, or the current time for both ends. With no
        // context or arguments nothing is built, yet initList and the buttons below still need the
        // presenter.
        context?.let { ctx ->
            arguments?.let { args ->
                CarDetailRoutesPresenter(this,
                        (ctx as CarDetailActivity).retrofit,
                        args.getSerializable("detail") as Detail,
                        ctx.loginManager.getUserId(),
                        ctx.loginManager,
                        UseCaseHandler.getInstance(),
                        MarkerIconGenerator(ctx),
                        LayoutInflater.from(ctx).inflate(R.layout.window_route_stop_info, null),
                        ApiErrorHandler(ctx, this, this),
                        viewModel?.fromCalendar ?: Calendar.getInstance(),
                        viewModel?.toCalendar ?: Calendar.getInstance())
            }
        }


        initMap()
        initList()
        initButtons()

        // Runs last, once the list exists, so the first layout pass sizes it.
        refreshBottomSheetHeight()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_car_detail_routes, container, false)

    }

    override fun onStop() {
        super.onStop()
        // refreshBottomSheetHeight is what registers it again.
        mainCoordinator.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun passString(stringRes: Int): String {
        // These resource helpers fall back to an empty string, 0 or 0f when detached, so late
        // presenter calls get a value instead of a null-context failure.
        return context?.getString(stringRes) ?: ""
    }

    override fun passColor(colorRes: Int): Int {
        return context?.let { ContextCompat.getColor(it, colorRes) } ?: 0
    }

    override fun passDimension(dimenRes: Int): Float {
        return context?.let { it.resources.getDimension(dimenRes) } ?: 0f
    }

    override fun passDimensionPixelSize(dimenRes: Int): Int {
        return context?.let { it.resources.getDimensionPixelSize(dimenRes) } ?: 0
    }

    override fun toggleFullScreen(isFullScreen: Boolean) {
        context?.let {
            (it as CarDetailActivity).toggleToolbar(!isFullScreen)
            // Each toggle is tracked together with its new state.
            val app = (it.applicationContext as App)
            app.trackEvent("CarDetail", "CarRoutes Map Fullscreen: $isFullScreen")
        }
        if (isFullScreen) {
            // isHideable has to be true before asking for STATE_HIDDEN, as BottomSheetBehavior
            // rejects the hidden state on a sheet that can't hide; clearing it again on exit stops
            // the sheet being swiped away.
            bottomBehaviour.isHideable = true
            bottomBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            bottomBehaviour.isHideable = false
            bottomBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun setAdapterData(parentList: List<RouteParent>) {
        adapter.setData(parentList)
    }

    override fun collapseBottomSheet() {
        // Only an expanded sheet is touched; scrolling to the top first means the collapsed sheet
        // shows the list's first rows.
        if (bottomBehaviour.state == BottomSheetBehavior.STATE_EXPANDED) {
            rvInfoList.scrollToPosition(0)
            bottomBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun setDateText(text: String) {
        tvDateText.text = text
    }

    override fun enableRight(enable: Boolean) {
        // The flag and the icon change together, so the arrow's look follows whether taps are
        // accepted.
        ivArrowRight.isEnabled = enable
        if (enable) {
            ivArrowRight.setImageResource(R.drawable.ic_arrow_detail_right)
        } else {
            ivArrowRight.setImageResource(R.drawable.ic_arrow_detail_right_inactive)
        }
    }

    override fun toggleLoader(show: Boolean) {
        rlLoaderFull.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showToast(stringRes: Int) {
        context?.let {
            Toast.makeText(it, stringRes, Toast.LENGTH_LONG).show()
        }
    }

    override fun showToastMessage(title: String) {
        context?.let {
            Toast.makeText(it, title, Toast.LENGTH_LONG).show()
        }
    }

    override fun setPresenter(presenter: CarDetailRoutesContractPresenter) {
        this.presenter = presenter

    }

    override fun isActive(): Boolean {
        // Lets the presenter check the fragment is still attached before touching views.
        return isAdded
    }

    override fun closeActivity() {
        activity?.finish()
    }

    override fun showShareLocationDialog(lat: String, lng: String, label: String) {
        context?.let {
            ShareLocationDialog.share(it, lat, lng, label)
        }
    }

    override fun showCalendar(startDate: Calendar, endDate: Calendar) {
        fragmentManager?.let {
            // The dialog is seeded from the view model's temp calendars, and both are null when
            // the view model is null. Its tag is the dialog class's canonical name.
            val startDate = viewModel?.tempFromCalendar?.time
            val endDate = viewModel?.tempToCalendar?.time

            DayTimePickerDialogFragment.newInstance(startDate, endDate).show(it, DayTimePickerDialogFragment::class.java.canonicalName)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Tied to viewLifecycleOwner, so the observer goes away with the view and a rebuilt view
        // adds one new observer. onActivityCreated runs after onViewCreated, so the presenter is
        // set by now.
        viewModel?.timePeriodUpdated?.observe(viewLifecycleOwner, Observer {
            presenter.loadPeriod(viewModel?.fromCalendar
                    ?: Calendar.getInstance(), viewModel?.toCalendar
                    ?: Calendar.getInstance())

        })
    }

    override fun doLogout() {
        // Shares the same path as logout, which does nothing when detached.
        logout()
    }

    override fun logout() {
        activity?.let {
            (it as CarDetailActivity).logout()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        presenter.mapReady(googleMap)
    }

    override fun onResume() {
        super.onResume()
        // The presenter resumes first; a failed access check then hands the denial to the activity
        // on a later message.
        presenter.resume()
        checkRouteHistoryAccess()
    }
}
