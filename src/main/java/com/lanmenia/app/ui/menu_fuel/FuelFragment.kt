/*
 * Shows a fuel summary list in a fragment that can sit in either of two host activities, with a
 * toolbar, a RecyclerView and a FuelViewModel built from the host BaseActivity's login manager, a
 * retrofit CarService, the App and an ApiErrorHandler. onViewCreated sets up the toolbar, the view
 * model, the car-data observer and the recycler, in that order. onStart subscribes to the view
 * model's list, loading and open-map streams, and onStop clears them, so they live only while the
 * fragment is started. Car data from the app-wide LiveData provider goes to the view model once,
 * after which the observer removes itself. The filter menu item sends the current criteria to
 * FuelFilterActivity and applies whatever criteria come back.
 */
package com.lanmenia.app.ui.menu_fuel

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.ui.event_map.EventMapActivity
import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelChange
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_fuel.filter.FuelFilterActivity
import com.lanmenia.app.ui.menu_fuel.filter.model.FuelFilterCriteria
import com.lanmenia.app.ui.menu_fuel.viewmodel.FuelViewModel
import com.lanmenia.app.ui.menu_fuel.viewmodel.FuelViewModelFactory
import com.lanmenia.app.ui.menu_more.MenuHolderActivity

import draugiemgroup.mapon.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers

class FuelFragment : Fragment(), BaseApiViewInterface {

    /**
     * Built lazily, so context is read on first use in initViewModel, when the fragment is already
     * attached, rather than at construction.
     */
    private val apiErrorHandler by lazy {
        ApiErrorHandler(context, this, this)
    }

    /**
     * clear() in onStop drops the subscriptions but keeps the container usable, so onStart can add
     * new ones each time the fragment starts again.
     */
    private val disposable = CompositeDisposable()

    /**
     * Matched in onActivityResult to tell the filter screen's result apart from any other.
     */
    private val RQ_FILTER: Int = 10001

    private var viewModel: FuelViewModel? = null

    private var adapter: BaseItemAdapter? = null

    /**
     * Ignores null values and values carrying a throwable, and keeps listening after them, so a
     * later successful value still reaches the view model.
     */
    private val carDataObserver = object : Observer<CarDataWrapper> {
        override fun onChanged(value: CarDataWrapper?) {
            if (value != null && value.throwable == null) {
                viewModel?.also {
                    it.setCarData(value.dataList)
                    // car data is only needed once, stop listening after it has been handed over
                    removeObserver()
                }
            }
        }
    }

    private val clickListener: BaseItemClickListener = ClickListener()

    companion object {

        fun newInstance(): Fragment {
            return FuelFragment()
        }
    }

    /**
     * Depends on view being non-null. If context is null the adapter stays null, and the later
     * setItems calls do nothing.
     */
    private fun initRecycler() {
        context?.also {
            adapter = BaseItemAdapter(it, clickListener)
            view!!.findViewById<RecyclerView>(ViewIds.recycler).also { it.setHasFixedSize(true) }
            view!!.findViewById<RecyclerView>(ViewIds.recycler).also { recycler -> recycler.layoutManager = LinearLayoutManager(it) }

            view!!.findViewById<RecyclerView>(ViewIds.recycler).also {
                it.adapter = adapter
            }
        }
    }

    private fun initToolbar() {
        // Only the two known host types get a toolbar. In MenuHolderActivity the title is hidden
        // and a back arrow is shown, which onOptionsItemSelected handles as android.R.id.home.
        activity.also {
            when (it) {
                is MenuFragmentActivity -> {
                    it.setSupportActionBar(view!!.findViewById<Toolbar>(ViewIds.toolbar))
                }
                is MenuHolderActivity -> {
                    it.setSupportActionBar(view!!.findViewById<Toolbar>(ViewIds.toolbar))
                    it.supportActionBar?.setDisplayShowTitleEnabled(false)
                    it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    context?.apply {
                        it.supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
                    }
                }
            }
        }
    }

    private fun initViewModel() {
        context?.also {
            // Casts the host to BaseActivity, so any other host throws. Scoping to this fragment
            // lets the same view model survive configuration changes, and the factory is used only
            // when no instance exists yet.
            viewModel = ViewModelProviders.of(this, FuelViewModelFactory((activity as BaseActivity).getLoginManager(),
                (activity as BaseActivity).getRetrofit().create(CarService::class.java),
                it.applicationContext as App,
                apiErrorHandler)).get(FuelViewModel::class.java)
        }
    }

    private fun openFilter() {
        context?.also { ctx ->
            viewModel?.also { viewModel ->
                val intent = Intent(ctx, FuelFilterActivity::class.java)
                // The filter screen starts from the criteria currently held by the view model.
                intent.putExtra(FuelFilterActivity.EXTRA_CRITERIA, viewModel.getFilterCriteria())
                startActivityForResult(intent, RQ_FILTER)
            }
        }
    }

    private fun removeObserver() {
        // Unregisters the same instance that was registered in onViewCreated.
        App.getInstance().getLiveDataProvider().getCarDataUpdater().removeObserver(carDataObserver)
    }

    private fun subscribeToViewModel() {
        viewModel?.also { viewModel ->
            disposable.add(viewModel.getListData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { adapter?.setItems(it) }
            )

            disposable.add(viewModel.getLoadingState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { toggleLoader(it) }
            )

            disposable.add(viewModel.getOpenMap()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { openMap(it) }
            )

            // A refresh is requested only for an empty list. When the user returns to a started
            // screen, the adapter still holds its items, so nothing reloads. A null adapter yields
            // null, which is not true, so no refresh happens.
            if (adapter?.getItems()?.isEmpty() == true) {
                viewModel.refresh()
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results and other request codes are dropped.
        if (resultCode != Activity.RESULT_OK || requestCode != RQ_FILTER) {
            return
        }

        val filter = data?.getSerializableExtra(FuelFilterActivity.EXTRA_CRITERIA)

        // A missing extra or one of another type leaves the current filter unchanged.
        if (filter is FuelFilterCriteria) {
            viewModel?.setFilterCriteria(filter)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.fragment_fuel, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_menu_fuel, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {

            // Both handled items return true to mark the event consumed, and all other items go to
            // the superclass.
            android.R.id.home -> {
                activity?.finish()
            }

            R.id.menu_filter -> {
                openFilter()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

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
        // Without this call onCreateOptionsMenu is never invoked and the filter item does not
        // appear.
        setHasOptionsMenu(true)

        initToolbar()
        // The view model is created before the car-data observer is registered, so a delivered
        // value finds it.
        initViewModel()

        App.getInstance().getLiveDataProvider().getCarDataUpdater().observe(this, carDataObserver)

        initRecycler()

        App.getInstance().trackEvent("FuelSummary", "open")
    }

    override fun doLogout() {
        (activity as BaseActivity).logout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun toggleLoader(show: Boolean?) {
        // Only true shows the loader, while false and null hide it. This runs from subscriptions
        // that exist only between onStart and onStop, when the view is present.
        view!!.findViewById<RelativeLayout>(ViewIds.rlLoaderFull).run {
            visibility = when {
                show == true -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    override fun closeActivity() {
    }

    private fun openMap(data: Pair<FuelChange, RelativeLayout>?) {
        // A null pair is ignored, as is the case where the fragment is not attached to an
        // activity.
        if (data == null) {
            return
        }
        activity?.also {
            EventMapActivity.start(
                it,
                data.first,
                data.second
            )
        }
    }

    class ClickListener : BaseItemClickListener {
        override fun onItemClick(id: String) {
        }
    }
}
