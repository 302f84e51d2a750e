/*
 * Shows a reservation timetable with a pager of date tabs above it, and routes user actions
 * between the views, a ReservationsViewModel and the reservation activities. onViewCreated injects
 * LoginManager and Retrofit, builds the view model and then wires the buttons, table, toolbar and
 * pager in that order. From onStart to onStop, each view model stream is observed on the main
 * thread and fed to a view update, dialog or activity launch. Create, edit and view screens are
 * started for a result under two request codes, and onActivityResult hands their outcome back to
 * the view model or opens the next screen.
 */
package com.lanmenia.app.ui.reservations

import android.app.Activity
import android.app.DatePickerDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.lanmenia.app.adapter.TabsPagerAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.ui.car_detail.domain.model.FragmentInfo
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import com.lanmenia.app.ui.reservations.domain.dialog.ReservationCarDialog
import com.lanmenia.app.ui.reservations.domain.dialog.ReservationDialog
import com.lanmenia.app.ui.reservations.domain.model.ReservationCarDialogData
import com.lanmenia.app.ui.reservations.domain.model.TableData
import com.lanmenia.app.ui.reservations.domain.table.TableAdapter
import com.lanmenia.app.ui.reservations.domain.table.cell.TableCellHandler
import com.lanmenia.app.ui.reservations.domain.table.scroll.TableScrollSynchronizer
import com.lanmenia.app.ui.reservations.domain.viewmodel.ReservationsViewModel
import com.lanmenia.app.ui.reservations.domain.viewmodel.ReservationsViewModelFactory
import com.lanmenia.app.ui.reservations_create.CreateReservationActivity
import com.lanmenia.app.ui.reservations_map.ReservationMapActivity
import com.lanmenia.app.ui.reservations_view.ViewReservationActivity
import com.lanmenia.app.utils.NumberUtils
import com.lanmenia.app.utils.ScreenUtils

import draugiemgroup.mapon.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_reservations.*

import logging.log.Logger

import retrofit2.Retrofit

import java.util.Calendar

import javax.inject.Inject

/**
 * Acts as the BaseApiViewInterface passed to ApiErrorHandler, so API error handling can call
 * doLogout here.
 */
class ReservationsFragment : Fragment(), BaseApiViewInterface {

    /**
     * Filled by the app component in onViewCreated, and read right after that to build the view
     * model.
     */
    @Inject
    lateinit var loginManager: LoginManager

    @Inject
    lateinit var retrofit: Retrofit

    /**
     * Null until onViewCreated runs with a context; every use goes through a safe call, so actions
     * before then do nothing.
     */
    private var viewModel: ReservationsViewModel? = null
    private var pagerAdapter: TabsPagerAdapter? = null
    private var tableAdapter: TableAdapter? = null

    /**
     * Holds the view model subscriptions; it is emptied in onStop and refilled in onStart, so only
     * one set is live while the fragment is started.
     */
    private val disposable = CompositeDisposable()
    /**
     * Request codes that tell the two child activity results apart in onActivityResult.
     */
    private val newReservationRequest = 10001
    private val viewReservationRequest = 10002
    /**
     * Read once on first use; it falls back to 0f if there is no context at that moment.
     */
    private val timeTopMargin by lazy { context?.resources?.getDimension(R.dimen.dp_8) ?: 0f }
    /**
     * DatePickerDialog gives a zero-based month, the same scale as Calendar.MONTH used to open it
     * in showCalendarDialog, and it is passed on unchanged.
     */
    private val dateSetListener: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        viewModel?.onDateSet(year, month, dayOfMonth)
    }
    /**
     * Receives table cell events from TableAdapter.
     */
    private val cellListener = object : TableCellHandler.Listener {

        override fun onCellClicked(cell: LinkedHashMap<String, String>) {
            openCreateReservation(cell)
        }

        override fun onCarClicked(carId: Int) {
            viewModel?.onTapExisting(carId)
        }

        // Positions the time label above the hovered column
        override fun onTimeChanged(rowId: Int, columnX: Float, dateName: String) {
            // Shifts the label right by half its own width, e.g. columnX 120 and width 60 give
            // translationX 150; rowId is used directly as a pixel offset from the table top.
            tvTime.translationX = columnX + (tvTime.width / 2)
            tvTime.translationY = rowId + tableView.top - timeTopMargin
            tvTime.text = dateName
            if (tvTime.visibility == View.GONE) {
                tvTime.visibility = View.VISIBLE
            }
        }

        override fun onTimeHidden() {
            tvTime.visibility = View.GONE
        }

    }
    /**
     * Handles the buttons of the ReservationDialog that opens after a reservation is saved.
     */
    private val dialogListener = object : ReservationDialog.Listener {

        override fun onEditClicked(data: LinkedHashMap<String, String>) {
            openCreateReservation(data)
            (activity?.applicationContext as App?)?.trackEvent("Reservations", "edit")
        }

        override fun onViewMapClicked(data: LinkedHashMap<String, String>) {
            val id = NumberUtils.toInt(data["id"])
            context?.let {
                // A booking not saved yet has no id: its map is drawn from the form's values.
                if (id > 0) ReservationMapActivity.startWithId(it, id) else ReservationMapActivity.startWithParams(it, data)
            }
            (activity?.applicationContext as App?)?.trackEvent("Reservations", "view map")
        }

        // Saving goes through the view model; the dialog's data map is passed unchanged.
        override fun onCreateClicked(data: LinkedHashMap<String, String>) {
            viewModel?.onSaveReservation(data)
            (activity?.applicationContext as App?)?.trackEvent("Reservations", "create")
        }

    }

    companion object {
        fun newInstance(): Fragment {
            return ReservationsFragment()
        }
    }

    private fun initButtons() {
        // The view model answers through getReservationCreateObservable, which opens
        // CreateReservationActivity.
        fabAdd.setOnClickListener {
            viewModel?.emitCreateDates()
        }
    }

    private fun initDatesViewPager() {
        // load empty pager
        pagerAdapter = TabsPagerAdapter(childFragmentManager, ArrayList())
        viewpager.adapter = pagerAdapter
        viewModel?.let {
            // The view model observes page swipes; this listener is added once for each view
            // creation.
            viewpager.addOnPageChangeListener(it.onPageChangedListener)
        }
    }

    private fun initTable() {
        // Does nothing unless both a context and the view model exist, which is why it runs after
        // the view model is built in onViewCreated.
        context?.let { context ->
            viewModel?.let { viewModel ->
                tableAdapter = TableAdapter(context, cellListener)
                tableView.setAdapter(tableAdapter)
                // A fixed table width and ignored selection colours keep clicked cells from being
                // recoloured by the library.
                tableView.setHasFixedWidth(true)
                tableView.setIgnoreSelectionColors(true)

                // Shift the cell and column header lists by the dp_6_minus offset
                var layoutParams = tableView.cellRecyclerView.layoutParams as FrameLayout.LayoutParams
                layoutParams.setMargins(
                        layoutParams.leftMargin + context.resources.getDimensionPixelSize(R.dimen.dp_6_minus),
                        layoutParams.topMargin,
                        layoutParams.rightMargin,
                        layoutParams.bottomMargin
                )
                tableView.cellRecyclerView.layoutParams = layoutParams
                layoutParams = tableView.columnHeaderRecyclerView.layoutParams as FrameLayout.LayoutParams
                layoutParams.setMargins(
                        layoutParams.leftMargin + context.resources.getDimensionPixelSize(R.dimen.dp_6_minus),
                        layoutParams.topMargin,
                        layoutParams.rightMargin,
                        layoutParams.bottomMargin
                )
                tableView.columnHeaderRecyclerView.layoutParams = layoutParams

                // Raises the row header list above the shifted cells only on platforms that
                // support elevation.
                if (ScreenUtils.supportsElevation()) {
                    tableView.rowHeaderRecyclerView.elevation = context.resources.getDimension(R.dimen.dp_8)
                }
                // link 2 tables to scroll at the same time
                TableScrollSynchronizer(tableView.cellRecyclerView,
                        tableView.horizontalRecyclerViewListener)

                // Table taps and scrolls are reported to the view model rather than handled here.
                tableView.setTableViewListener(viewModel.tableViewListener)
            }
        }
    }

    private fun initToolbar() {
        tvReservationsTitle.setOnClickListener {
            viewModel?.onShowCalendarClicked()
        }
        // The toolbar becomes the action bar only inside these two host activities;
        // MenuHolderActivity also gets a back arrow, handled as android.R.id.home in
        // onOptionsItemSelected.
        when (activity) {
            is MenuFragmentActivity -> {
                (activity as MenuFragmentActivity).setSupportActionBar(toolbar)
            }

            is MenuHolderActivity -> {
                (activity as MenuHolderActivity).setSupportActionBar(toolbar)
                (activity as MenuHolderActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
                (activity as MenuHolderActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
                context?.let { context ->
                    (activity as MenuHolderActivity).supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(context, R.drawable.ic_action_back_white_png))
                }
            }
        }

        // Asks the view model to move the table back to today.
        tvToday.setOnClickListener {
            viewModel?.onTodayClicked()
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides the hover time label on every resume, so a label left from before the fragment was
        // paused does not stay shown.
        tvTime.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // Subscribing here and clearing in onStop keeps view updates limited to the time the views
        // are visible.
        subscribeToViewModel()
    }

    override fun onStop() {
        super.onStop()
        // clear rather than dispose keeps the container usable, so onStart can add new
        // subscriptions.
        disposable.clear()
    }

    private fun subscribeToViewModel() {
        viewModel?.let {
            // Every stream switches to the main thread because each handler touches views or
            // starts activities.
            disposable.add(it.getReservationDateObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { calendar ->
                showCalendarDialog(calendar)
            })
            // distinctUntilChanged skips a repeated title, so the toolbar text is only set when it
            // changes.
            disposable.add(it.getMonthTitleObservable().observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged().subscribe { date ->
                updateTitle(date)
            })
            disposable.add(it.getTableDataObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { tableData ->
                populateTable(tableData)
            })
            disposable.add(it.getLoadingStateObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { isVisible ->
                toggleLoader(isVisible)
            })
            disposable.add(it.getReservationDialogObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { data ->
                showViewReservation(data)
            })
            disposable.add(it.getReservationCreateObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { data ->
                openCreateReservation(data)
            })
            disposable.add(it.getDatesFragmentsObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { datesFragments ->
                populateDatesFragments(datesFragments)
            })
            disposable.add(it.getCarDialogObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { carAvailable ->
                showCarDialog(carAvailable)
            })
            // Called after all subscriptions are in place, so each start reloads the data for the
            // handlers above.
            it.refreshToday()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home arrow set up in initToolbar finishes the host activity.
        return when (item?.itemId) {
            android.R.id.home -> {
                activity?.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateTitle(text: String?) {
        // A null title leaves the current text in place.
        text ?: return
        tvReservationsTitle.text = text
    }

    private fun populateDatesFragments(fragments: List<FragmentInfo>?) {
        fragments ?: return
        // Replaces the empty adapter made in initDatesViewPager with one built from the new list.
        pagerAdapter = TabsPagerAdapter(childFragmentManager, fragments)
        viewpager.adapter = pagerAdapter
        // Selects the seventh page; ViewPager clamps the index if the list has fewer pages.
        viewpager.currentItem = 6
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Logger.log("onActivityResult")
        // Returned from CreateReservationActivity: "save" shows the saved data in a
        // ReservationDialog, and "delete" passes the "id" extra to the view model.
        if (requestCode == newReservationRequest) {
            // return from new reservation
            if (resultCode == Activity.RESULT_OK) {
                when (data?.action) {
                    "save" -> {
                        showReservationDialog(data)
                    }
                    "delete" -> {
                        viewModel?.onDeleteReservation(data.getStringExtra("id"))
                        (activity?.applicationContext as App?)?.trackEvent("Reservations", "delete")
                    }
                }
            }
        } else if (requestCode == viewReservationRequest) {
            // return from view reservation
            if (resultCode == Activity.RESULT_OK) {
                Logger.log("action: ${data?.action}")
                when (data?.action) {
                    "delete" -> {
                        // The map extra arrives as a HashMap and is copied into a LinkedHashMap; a
                        // missing id is sent as an empty string.
                        val cell = LinkedHashMap(data.getSerializableExtra("data") as HashMap<String, String>)
                        viewModel?.onDeleteReservation(cell["id"] ?: "")
                    }
                    "edit" -> {
                        val cell = LinkedHashMap(data.getSerializableExtra("data") as HashMap<String, String>)
                        openCreateReservation(cell)
                    }
                }
            }
        }
    }

    private fun showViewReservation(data: LinkedHashMap<String, String>?) {
        data ?: return
        context?.let { context ->
            val intent = Intent(context, ViewReservationActivity::class.java)
            // The map travels as a serializable extra, and the screen reports back under
            // viewReservationRequest.
            intent.putExtra("data", data)
            startActivityForResult(intent, viewReservationRequest)
        }
    }

    private fun showCarDialog(data: ReservationCarDialogData?) {
        data ?: return
        context?.let {
            // A null context, as when the fragment is detached, skips the dialog.
            ReservationCarDialog.start(it, data)
        }
    }

    private fun toggleLoader(isVisible: Boolean?) {
        // A null state counts as hidden.
        rlLoaderFull.visibility = if (isVisible == true) View.VISIBLE else View.GONE
    }

    private fun showCalendarDialog(date: Calendar) {
        context?.let { context ->
            Logger.log("showCalendarDialog")
            // The picker opens on the calendar's day, month and year.
            val day = date.get(Calendar.DAY_OF_MONTH)
            val month = date.get(Calendar.MONTH)
            val year = date.get(Calendar.YEAR)
            DatePickerDialog(context, dateSetListener, year, month, day).show()
        }
    }

    private fun showReservationDialog(data: Intent?) {
        data ?: return
        // Reads the map that CreateReservationActivity returned under its own extra key, so the
        // dialog shows the values just saved.
        var cell = LinkedHashMap<String, String>(data.getSerializableExtra(CreateReservationActivity.extraDataKey) as HashMap<String, String>)
        context?.let {
            ReservationDialog(it, cell, dialogListener).show()
        }
    }

    private fun openCreateReservation(data: LinkedHashMap<String, String>?) {
        Logger.log("openCreateReservation")
        // Every create and edit path comes here with the same request code, so all their results
        // arrive in the newReservationRequest branch.
        val intent = Intent(context, CreateReservationActivity::class.java)
        intent.putExtra(CreateReservationActivity.extraDataKey, data)
        startActivityForResult(intent, newReservationRequest)
    }

    private fun populateTable(tableData: TableData) {
        // Loads column headers, row headers and cells together, then makes the table visible.
        tableAdapter?.setAllItems(tableData.columnHeaders, tableData.rowHeaders, tableData.cells)
        tableAdapter?.tableView?.visibility = View.VISIBLE
    }

    override fun closeActivity() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reservations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { context ->
            (context.applicationContext as App).getAppComponent().inject(this)
            val reservationService: ReservationService = retrofit.create(ReservationService::class.java)
            // Scoped to this fragment through ViewModelProviders; the factory passes this fragment
            // to ApiErrorHandler as both of its last two arguments.
            viewModel = ViewModelProviders.of(this,
                    ReservationsViewModelFactory(loginManager, reservationService, context.applicationContext as App, ApiErrorHandler(context, this, this))
            ).get(ReservationsViewModel::class.java)
        }

        // enable options menu
        setHasOptionsMenu(true)

        // Runs after the view model exists, because initTable and initDatesViewPager skip their
        // view model wiring without it.
        initButtons()
        initTable()
        initToolbar()
        initDatesViewPager()

        context?.let {
            (it.applicationContext as App).trackEvent("Reservations", "open")
        }
    }

    /**
     * Assumes the host activity is a BaseActivity.
     */
    override fun doLogout() {
        (activity as BaseActivity).logout()
    }

}
