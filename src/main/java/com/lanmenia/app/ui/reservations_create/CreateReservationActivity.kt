/*
 * Shows a screen for creating or editing a reservation, assembled from a list of items that the
 * view model emits. Each item type is turned into a child controller, and that controller's view
 * is appended to the llChildren container. Later emissions only refresh the vehicle lists. Stream
 * subscriptions are made in onStart and cleared in onStop. Save merges every controller's value
 * map into the activity result, while delete returns only the reservation id. Adding a destination
 * runs through a subject that opens the search screen, and the picked result is handed back to the
 * view model in onActivityResult.
 */
package com.lanmenia.app.ui.reservations_create

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.lanmenia.app.app.App
import com.lanmenia.app.ViewIds
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.BaseChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DatesChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DeleteButtonChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DestinationsChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DriversChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.MapChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.SaveButtonChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.TitleChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.VehiclesChildController
import com.lanmenia.app.ui.reservations_create.domain.model.DatesReservationsListItem
import com.lanmenia.app.ui.reservations_create.domain.model.DeleteButtonReservationListItem
import com.lanmenia.app.ui.reservations_create.domain.model.DestinationsReservationsListItem
import com.lanmenia.app.ui.reservations_create.domain.model.DriversReservationListItem
import com.lanmenia.app.ui.reservations_create.domain.model.MapReservationsListItem
import com.lanmenia.app.ui.reservations_create.domain.model.ReservationListItem
import com.lanmenia.app.ui.reservations_create.domain.model.SaveButtonReservationListItem
import com.lanmenia.app.ui.reservations_create.domain.model.TitleReservationsListItem
import com.lanmenia.app.ui.reservations_create.domain.model.VehiclesReservationListItem
import com.lanmenia.app.ui.reservations_create.domain.viewmodel.CreateReservationViewModel
import com.lanmenia.app.ui.reservations_create.domain.viewmodel.CreateReservationViewModelFactory
import com.lanmenia.app.ui.search_destinations.DestinationsSearchActivity
import com.lanmenia.app.utils.MarkerIconGenerator

import draugiemgroup.mapon.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class CreateReservationActivity : BaseActivity(), BaseApiViewInterface {

    /**
     * The view model is built on first use, from the intent's extra map plus the Retrofit
     * services, login manager and error handler. ViewModelProviders only calls the factory when no
     * instance exists yet for this activity, so a retained view model keeps its original input.
     */
    private val viewModelDelegate = lazy{
        // A missing extra gives an empty map, so a new reservation starts with no prefilled
        // values.
        val data = intent.getSerializableExtra(extraDataKey) as HashMap<String,String>? ?: HashMap()

        val inputData: LinkedHashMap<String, String> = LinkedHashMap(data)
        val reservationService = retrofit.create(ReservationService::class.java)
        val userService = retrofit.create<UserService>(UserService::class.java)
        val apiErrorHandler = ApiErrorHandler(this, this, this)

        val factory = CreateReservationViewModelFactory(reservationService, userService, loginManager, inputData, apiErrorHandler)
        ViewModelProviders.of(this, factory).get<CreateReservationViewModel>(CreateReservationViewModel::class.java)
    }

    private val disposable = CompositeDisposable()
    /**
     * This subject is handed to DestinationsChildController. Each emission opens the destination
     * search, and the Boolean value itself is ignored.
     */
    private val newDestinationSubject = PublishSubject.create<Boolean>()
    /**
     * Matched in onActivityResult to recognise results coming back from the destination search.
     */
    private val addDestinationRequestCode = 10001
    /**
     * Filled once, in the order of the first item list. onSaveClicked reads the controllers in
     * this same order.
     */
    private val childControllersList = ArrayList<BaseChildController>()

    private val markerGeneratorDelegate = lazy{ MarkerIconGenerator(this)}
    private val viewModel: CreateReservationViewModel get() = viewModelDelegate.value
    private val markerGenerator: MarkerIconGenerator get() = markerGeneratorDelegate.value

    /**
     * Maps view ids to looked-up views. It is created lazily by findCachedView.
     */
    private var viewCache: HashMap<Int, View?>? = null

    companion object {
        val extraDataKey = "draugiemgroup.maponcreate_reservation_activity.extra_data"
    }

    /**
     * Produces a "delete" result carrying the reservation id. When getReservationId returns null,
     * no result is set and the activity stays open.
     */
    private fun onDelete() {
        val result = Intent()
        result.action = "delete"
        // Only an existing reservation can be deleted
        viewModel.getReservationId()?.let{
            result.putExtra("id", it)
            setResult(Activity.RESULT_OK, result)
            finish()
        }

    }

    /**
     * Merges every controller's value into one map with putAll, so a later controller overwrites
     * an earlier one that uses the same key. For example, {"title":"A"} followed by {"title":"B"}
     * saves "B". The reservation id is added last, so it replaces any "id" a controller supplied.
     */
    private fun onSaveClicked() {
        val results = LinkedHashMap<String, String>()
        childControllersList.forEach { controller ->
            results.putAll(controller.value)
        }
        viewModel.getReservationId()?.let{
            results["id"] = it
        }

        val result = Intent()
        result.action = "save"
        // The result travels under the same key that the activity reads its input from.
        result.putExtra(extraDataKey, results)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Called from every onStart. Each stream is observed on the main thread and added to the
     * composite that onStop clears, so subscriptions never outlive a visible period.
     * loadUserListing is also re-triggered on every start.
     */
    private fun subscribeToViewModel() {

        disposable.add(viewModel.childrenList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    populateChildren(it)
                })

        disposable.add(newDestinationSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    DestinationsSearchActivity.start(this, addDestinationRequestCode)
                })

        disposable.add(viewModel.saveObservable().observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onSaveClicked()
                })

        disposable.add(viewModel.loadingState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    toggleLoader(it)
                })

        disposable.add(viewModel.deleteObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onDelete()
                })

        viewModel.loadUserListing()
    }

    /**
     * The first non-empty emission builds the controllers and appends their views in item order.
     * An empty list builds nothing, so the next emission is treated as the first one again. Item
     * types without a branch produce no controller and are skipped.
     */
    private fun populateChildren(children: List<ReservationListItem>?) {
        if(children == null) return

        // After the first build, every item except vehicles is ignored, so changes to other items
        // never reach the UI.
        if(childControllersList.isEmpty()) {
            children.forEach { item ->
                val controller: BaseChildController? = when (item) {
                    is DatesReservationsListItem -> {
                        DatesChildController(
                                this,
                                findCachedView(ViewIds.llChildren) as LinearLayout,
                                item.startDate,
                                item.endDate,
                                item.datesObservable,
                                item.tz,
                                item.routeObservable,
                                lifecycle)
                    }
                    is MapReservationsListItem -> {
                        MapChildController(
                                this,
                                findCachedView(ViewIds.llChildren) as LinearLayout,
                                supportFragmentManager,
                                findCachedView(ViewIds.scrollView) as ScrollView,
                                item.homeObservable,
                                item.addressObservable,
                                item.routeObservable,
                                markerGenerator,
                                lifecycle,
                                item.reservationID)
                    }
                    is DestinationsReservationsListItem -> {
                        DestinationsChildController(
                                this,
                                findCachedView(ViewIds.llChildren) as LinearLayout,
                                newDestinationSubject,
                                item.addedDestinations,
                                lifecycle)
                    }
                    is VehiclesReservationListItem -> {
                        VehiclesChildController(
                                this,
                                findCachedView(ViewIds.llChildren) as LinearLayout,
                                item.recommendedList,
                                item.otherList,
                                item.selectedID,
                                item.homeObservable)
                    }
                    is TitleReservationsListItem -> {
                        TitleChildController(
                                this,
                                findCachedView(ViewIds.llChildren) as LinearLayout,
                                item.initialText)
                    }
                    is SaveButtonReservationListItem -> {
                        SaveButtonChildController(
                                this,
                                findCachedView(ViewIds.llChildren) as LinearLayout,
                                item.saveObservable,
                                item.homeObservable,
                                lifecycle,
                                item.isFirst,
                                item.isLast)
                    }
                    is DeleteButtonReservationListItem -> {
                        DeleteButtonChildController(
                                this,
                                findCachedView(ViewIds.llChildren) as LinearLayout,
                                item.deleteObservable,
                                lifecycle)
                    }
                    is DriversReservationListItem -> {
                        DriversChildController(
                                this,
                                findCachedView(ViewIds.llChildren) as LinearLayout,
                                item.driversList,
                                item.userId,
                                item.initialID
                        )
                    }
                    else -> null
                }
                // The controller is kept for onSaveClicked, and its view is added to the container
                // in the same step, so list order and on-screen order match.
                controller?.let {
                    childControllersList.add(it)
                    (findCachedView(ViewIds.llChildren) as LinearLayout).addView( it.view)
                }
            }
        } else {
            // Children already exist: only the vehicle lists are refreshed
            children.forEach { item ->
                when(item) {
                    is VehiclesReservationListItem -> {
                        // Only the first vehicles controller is updated. If there is none, the
                        // refresh does nothing.
                        val controller = childControllersList.find { it is VehiclesChildController }
                        controller?.let{
                            (it as VehiclesChildController).update(item.recommendedList, item.otherList)
                        }
                    }
                }
            }
        }
    }

    private fun initObservers() {
        // The observer is tied to this activity's lifecycle. Null access data is ignored. The
        // screen closes as soon as the booking calendar permission is off.
        loginManager.accessLiveData.observe(this, Observer { accessData ->
            accessData?.let{
                if(!it.booking.calendar){
                    finish()
                }
            }
        })
    }

    private fun initToolbar() {
        setSupportActionBar(findCachedView(ViewIds.toolbar) as Toolbar)

        // View elevation only exists from Lollipop onwards, which is why the flat toolbar is set
        // behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (findCachedView(ViewIds.toolbar) as Toolbar).elevation =0.0f
        }

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_search_back_png))


        // This is the first read of viewModel, so the lazy initializer runs here during onCreate.
        // The title chooses between "new" and "edit" depending on whether a reservation id exists.
        val titleRes = when(viewModel.getReservationId() == null) {
            true -> R.string.reservation_create_title_new
            false -> R.string.reservation_create_title_edit
        }
        (findCachedView(ViewIds.tvTitle) as TextView).setText(titleRes)
    }

    /**
     * Only a RESULT_OK answer to the destination request with non-null data is forwarded. Every
     * other result is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(resultCode) {
            Activity.RESULT_OK -> {
                when(requestCode) {
                    addDestinationRequestCode -> {
                        data?.let{
                            viewModel.onDestinationAdded(it)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.white_maintenance)
        // The layout must be inflated before initToolbar, because it looks up views through
        // findCachedView.
        setContentView(R.layout.activity_reservation_create)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for dark status bar icons on the white bar. Assigning the value replaces any
            // other system UI flags already set.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        initToolbar()
        initObservers()
        App.getInstance().trackEvent("ReservationCreate", "open")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // Closing through the home button sets no result, so the caller gets Android's default
            // cancelled result.
            item.itemId == android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        subscribeToViewModel()
    }

    override fun onStop() {
        super.onStop()
        // clear disposes the current subscriptions but leaves the composite usable, which lets the
        // next onStart subscribe again.
        disposable.clear()
    }

    override fun doLogout() {
        logout()
    }

    /**
     * A null state counts as false, so the full-screen loader is hidden.
     */
    private fun toggleLoader(state: Boolean?) {
        (findCachedView(ViewIds.rlLoaderFull) as RelativeLayout).visibility = when(state == true) {
            true -> RelativeLayout.VISIBLE
            false -> RelativeLayout.GONE
        }
    }

    override fun closeActivity() {
        finish()
    }

    // Looks a view up once and keeps it for later calls
    fun findCachedView(index: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![index]
        if (view == null) {
            view = findViewById<View>(index)
            viewCache!![index] = view
        }
        return view
    }
}
