/*
 * Base fragment for the maintenance lists: subclasses supply a stream of rows, a loading stream
 * and the start, search and refresh actions, and this class wires them to the shared layout.
 * onViewCreated builds the adapter and routes search text and pull to refresh to the subclass;
 * onStart subscribes both streams on the main thread and then calls start; onStop drops the
 * subscriptions. The adapter has to exist before onStart subscribes, and views are created before
 * the fragment starts.
 */
package com.lanmenia.app.ui.maintenance.list

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.MaintenanceService
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_maintenance_list.*

/**
 * A maintenance list: a search field, pull to refresh and the rows that its view model emits. With
 * the "carId" argument the list keeps to that vehicle.
 */
abstract class MaintenanceListFragment : Fragment(), BaseApiViewInterface {

    // Holds the two subscriptions made in each onStart.
    private val disposable = CompositeDisposable()
    private lateinit var adapter: BaseItemAdapter

    // Null unless the arguments carry KEY_CAR_ID, as forCar sets it.
    protected val carId: String? get() = arguments?.getString(KEY_CAR_ID)
    protected val loginManager: LoginManager get() = App.getInstance().getPrefs()
    // A getter, so each read asks Retrofit to create a new service instance.
    protected val maintenanceService: MaintenanceService
        get() = App.getInstance().getAppComponent().getRetrofit().create(MaintenanceService::class.java)
    // Lazy, so context is read on first use after the fragment is attached rather than at
    // construction, when it is still null.
    protected val apiErrorHandler by lazy { ApiErrorHandler(context, this, this) }

    // Each emission replaces the whole adapter list while the fragment is started.
    abstract fun items(): Observable<List<BaseAdapterItem>>

    abstract fun loading(): Observable<Boolean>

    // Runs after both streams are subscribed, so anything it emits reaches the views.
    abstract fun start()

    // Called with the field's full text after every edit, including an empty string once cleared.
    abstract fun search(phrase: String)

    abstract fun refresh()

    // Gets the tapped row's id; does nothing unless overridden.
    open fun onItemClick(id: String) {}

    /** The screen's view model: made by create the first time, then kept while the screen lives. */
    protected inline fun <reified T : ViewModel> createViewModel(crossinline create: () -> T): T =
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            // get asks for T's class, so the requested V is T and the cast holds.
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V = create() as V
        }).get(T::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_maintenance_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = BaseItemAdapter(view.context, object : BaseItemClickListener {
            override fun onItemClick(id: String) = this@MaintenanceListFragment.onItemClick(id)
        })
        recycler.layoutManager = LinearLayoutManager(view.context)
        recycler.adapter = adapter
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) = search(text.toString())
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
        })
        srlRefresh.setOnRefreshListener { refresh() }
    }

    override fun onStart() {
        super.onStart()
        disposable.add(items().observeOn(AndroidSchedulers.mainThread()).subscribe { adapter.setItems(it) })
        disposable.add(loading().observeOn(AndroidSchedulers.mainThread()).subscribe { srlRefresh.isRefreshing = it })
        start()
    }

    override fun onStop() {
        super.onStop()
        // clear rather than dispose keeps the container usable, so the next onStart can add new
        // subscriptions.
        disposable.clear()
    }

    override fun closeActivity() {
        activity?.finish()
    }

    // Does nothing when the host is not a BaseActivity.
    override fun doLogout() {
        (activity as? BaseActivity)?.logout()
    }

    companion object {
        const val KEY_CAR_ID = "carId"

        /** The fragment, its list kept to one vehicle. */
        fun <T : Fragment> forCar(fragment: T, carId: String): T =
            fragment.apply { arguments = Bundle().apply { putString(KEY_CAR_ID, carId) } }
    }
}
