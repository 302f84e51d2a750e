/*
 * Shows a driving-behaviour summary list for a chosen date period and acts as the view for
 * BehaviourViewModel, which holds the logic and calls back into this fragment to open screens and
 * dialogs. Once the view exists, the list, the period arrows, the calendar button and an app-wide
 * car-data observer are wired up. Between onStart and onStop the fragment subscribes to four
 * view-model streams and then starts the view model. While resumed, it registers itself with the
 * parent MenuBehaviorFragment so the parent can read the current search data.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.behavior

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseMenuFragment
import com.lanmenia.app.dialogs.BehaviorChooseCarOrDriverDialog
import com.lanmenia.app.dialogs.DatePeriodDialog
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.ui.behavior_detail.BehaviorDetailActivity
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.behavior_search.model.BehaviorSearchData
import com.lanmenia.app.ui.behavior_search.model.BehaviorSearchParams
import com.lanmenia.app.ui.behavior_table.BehaviorTableActivity
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_behaviour.MenuBehaviorFragment
import com.lanmenia.app.ui.menu_behaviour.factory.BehaviourViewModelFactory
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.viewmodel.BehaviourViewModel
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import draugiemgroup.mapon.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_behaviour.*

class BehaviorFragment : BaseMenuFragment(), BehaviourContract.View, MenuBehaviorFragment.BehaviorData {

    // Assigned in setupViews, which runs in onViewCreated before onStart subscribes the list
    // stream that writes to it.
    private lateinit var adapter: BaseItemAdapter

    companion object {
        fun newInstance(): Fragment {
            return BehaviorFragment()
        }
    }

    // Built on first use, which needs the fragment attached to a BaseActivity because the activity
    // is cast without a check. ViewModelProviders ties the instance to this fragment, so it is
    // kept across configuration changes.
    private val viewModel: BehaviourViewModel by lazy {
        val driversService = (activity as BaseActivity).retrofit.create(DriversService::class.java)
        val carService = (activity as BaseActivity).retrofit.create(CarService::class.java)
        val loginManager = (activity as BaseActivity).loginManager
        // baseViewInterface is declared below this block but is already set by the time this lazy
        // block runs, because property initializers run in the constructor.
        val errorHandler = ApiErrorHandler(context, this, baseViewInterface)
        val app = (activity as BaseActivity).application
        val factory = BehaviourViewModelFactory(driversService, carService, loginManager, this, errorHandler, app)
        ViewModelProviders.of(this, factory).get(BehaviourViewModel::class.java)
    }

    // Gives the error handler a way to close the host activity or open its menu, and does nothing
    // once the fragment is detached.
    private val baseViewInterface = object : BaseApiViewInterface {
        override fun closeActivity() {
            activity?.finish()
        }

        override fun openMenu() {
            // Only opens the menu when attached to a MenuFragmentActivity; the menu holder activity
            // has no menu to open.
            if (activity != null) {
                (activity as? MenuFragmentActivity)?.openMenu()
            }
        }
    }

    // The observer is bound to this fragment's lifecycle, and null car data is dropped before it
    // reaches the view model.
    private fun setupObservers() {
        App.getInstance().getLiveDataProvider().getCarDataUpdater().observe(this, object: Observer<CarDataWrapper> {
            override fun onChanged(carData: CarDataWrapper?) {
                if (carData != null) {
                    viewModel.onCarData(carData)
                }

            }
        })
    }



    // Does nothing when the fragment has no context.
    private fun setupViews() {
        val context = this.context ?: return

        val recyclerView = recycler
        adapter = BaseItemAdapter(context, viewModel.clickListener)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Item updates are not expected to change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true)

        ivArrowRight.setOnClickListener {
            viewModel.onNextPeriod()
        }

        ivArrowLeft.setOnClickListener {
            viewModel.onPrevPeriod()
        }

        ivCalendar.setOnClickListener {
            viewModel.onDateSet()
        }


    }

    // Each stream is moved to the main thread because its handler touches views. start runs after
    // all four subscriptions are in place, so its emissions on these streams have a subscriber.
    private fun subscribeToViewModel() {
        disposable.add(viewModel.listData().observeOn(AndroidSchedulers.mainThread()).subscribe { populateList(it) })
        disposable.add(viewModel.loadingState().observeOn(AndroidSchedulers.mainThread()).subscribe { toggleLoader(it) })
        disposable.add(viewModel.datesText().observeOn(AndroidSchedulers.mainThread()).subscribe { updateDatesText(it) })
        disposable.add(viewModel.nextButtonState().observeOn(AndroidSchedulers.mainThread()).subscribe { updateNextButton(it) })

        viewModel.start()

    }

    private fun updateDatesText(text: String) {
        tvDateText.text = text
    }

    private fun populateList(items: List<BaseAdapterItem>) {
        adapter.setItems(items)
    }

    // Besides the enabled flag, the icon is swapped so the arrow also looks inactive.
    private fun updateNextButton(enable: Boolean) {
        ivArrowRight.isEnabled = enable
        if (enable) {
            ivArrowRight.setImageResource(R.drawable.ic_arrow_detail_right)
        } else {
            ivArrowRight.setImageResource(R.drawable.ic_arrow_detail_right_inactive)
        }
    }


    // Called by the parent MenuBehaviorFragment through the BehaviorData interface while this
    // fragment is resumed.
    override fun passData(): BehaviorSearchData {
        return viewModel.passBehaviorSearchData()
    }

    // Wraps the view model's raw data with an empty string and an empty list.
    override fun getSearchData() = BehaviorSearchParams(passData().rawData, "", arrayListOf())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_behaviour, container, false)
    }

    // Unregisters so the parent never queries a paused fragment. The cast throws if the parent is
    // not a MenuBehaviorFragment.
    override fun onPause() {
        super.onPause()
        (parentFragment as MenuBehaviorFragment).setBehaviorDataInterface(null)
    }

    override fun onResume() {
        super.onResume()
        (parentFragment as MenuBehaviorFragment).setBehaviorDataInterface(this)
    }

    // Subscribes on every start, paired with the clear in onStop, so no stream outlives the
    // visible period.
    override fun onStart() {
        super.onStart()
        subscribeToViewModel()
    }

    override fun onStop() {
        super.onStop()
        disposable.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupObservers()

    }

    // Returns 0 when the fragment is detached.
    override fun passDimensionPixelSize(res: Int):Int {
        val context = this.context ?: return 0
        return context.resources.getDimensionPixelSize(res)
    }

    // Returns null when the fragment is detached.
    override fun passString(res: Int): String? {
        val context = this.context ?: return null
        return context.getString(res)
    }

    // The numeric id is passed on as a string.
    override fun openEvent(id: Int, name: String, eventId: String, start: Long, end: Long, type: String) {
        val context = this.context ?: return
        BehaviorEventActivity.start(context, name, id.toString(), eventId, type, start, end)
    }

    override fun openDetail(id: Int, name: String, start: Long, end: Long, type: Int) {
        val context = this.context ?: return
        BehaviorDetailActivity.start(context, id, name, start, end, type)
    }

    override fun showTable(data: BehaviourResponse, type: Int, start: Long, end: Long) {
        val context = this.context ?: return
        BehaviorTableActivity.start(context, data, type, start, end)
    }

    override fun showDatePeriodDialog(startCalendar: Calendar, endCalendar: Calendar, datesResult: SelectDatePeriodResult) {
        val context = this.context ?: return
        val datePeriodDialog = DatePeriodDialog(context, startCalendar, endCalendar, datesResult)
        datePeriodDialog.show()
    }

    // The analytics event is recorded only when a context is available, just before the dialog is
    // shown.
    override fun showFilterDialog(carCount: Int, driverCount: Int, result: BehaviorChooseCarOrDriverDialog.ChooseCarOrDriverResult) {
        val context = this.context ?: return
        App.getInstance().trackEvent("DrivingBehavior", "summary filter")
        val dialog = BehaviorChooseCarOrDriverDialog(context, result)
        dialog.setCarCount(carCount)
        dialog.setDriverCount(driverCount)
        dialog.setDriverTitle(R.string.behavior_filter_driver)
        dialog.setCarTitle(R.string.behavior_filter_car)
        dialog.show()
    }

    // clear disposes the current subscriptions but leaves the container usable, so the next
    // onStart can add to it again.
    private val disposable = CompositeDisposable()
    // GONE rather than INVISIBLE, so the hidden loader takes no layout space.
    private fun toggleLoader(show: Boolean) {
        rlLoaderFull.visibility = if (show) View.VISIBLE else View.GONE
    }

}
