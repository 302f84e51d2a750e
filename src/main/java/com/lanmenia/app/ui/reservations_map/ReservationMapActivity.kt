/*
 * Shows reservations on a Google map through a view model built from intent extras, either an id
 * or a parameter map. The view model receives the map through getMapAsync. In onStart the activity
 * subscribes to the view model's loader and title streams on the main thread, then calls loadData.
 * onStop drops those subscriptions. The screen closes whenever the access data shows no calendar
 * booking permission.
 */
package com.lanmenia.app.ui.reservations_map

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.MenuItem
import android.view.View
import com.google.android.gms.maps.SupportMapFragment
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.reservations_map.viewholder.ReservationMapViewModel
import com.lanmenia.app.ui.reservations_map.viewholder.ReservationMapViewModelFactory
import com.lanmenia.app.utils.MarkerIconGenerator
import draugiemgroup.mapon.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_reservation_map.*

class ReservationMapActivity : BaseActivity() {
    // Built lazily because the intent is read here, and first used in initMap during onCreate. A
    // missing id becomes -1, and missing params become an empty map. So startWithId gives empty
    // params, and startWithParams gives id -1.
    private val viewModelDelegate = lazy {
        val id = intent.getIntExtra("id", -1)
        // as? yields null when the extra is absent or not a HashMap, and the elvis below replaces
        // that null with an empty map.
        val params = intent.getSerializableExtra("params") as? HashMap<String, String>
        val iconGenerator = MarkerIconGenerator(this)
        val service = getRetrofit().create(ReservationService::class.java)
        val loginManager = getLoginManager()
        // ViewModelProviders keeps the same instance across configuration changes, so these
        // factory arguments only take effect on first creation.
        ViewModelProviders.of(this, ReservationMapViewModelFactory(loginManager, service, id, params ?: HashMap(), iconGenerator, application))[ReservationMapViewModel::class.java]
    }

    // clear in onStop disposes the subscriptions but leaves the container usable, so onStart can
    // add to it again.
    val disposable = CompositeDisposable()

    private val viewModel by viewModelDelegate

    private fun updateTitle(text: String?) {
        tvTitle.text = text
    }

    private fun updateTitleRes(textId: Int) {
        tvTitle.text = getString(textId)
    }

    private fun toggleLoader(toggle: Boolean?) {
        // A null value hides the loader.
        rlLoaderFull.visibility = if (toggle == true) View.VISIBLE else View.GONE
    }

    private fun initMap() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The view model itself is the OnMapReadyCallback and gets the map once it is ready.
        mapFragment.getMapAsync(viewModel)
    }

    private fun initObservers() {
        // Close the screen once calendar access is no longer granted
        getLoginManager().getAccessLiveData().observe(this, Observer<Access> {
            // A null Access is ignored.
            if (it != null && !it.booking.calendar) finish()
        })
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
    }

    private fun subscribeToViewModel() {
        disposable.add(viewModel.loaderVisible()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { toggleLoader(it) })

        disposable.add(viewModel.title()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateTitle(it) })

        disposable.add(viewModel.titleRes()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateTitleRes(it) })

        // Runs after the subscriptions exist, so the first emissions are not missed. Because it
        // runs on every onStart, data reloads each time the screen becomes visible.
        viewModel.loadData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_reservation_map)
        // Must follow setContentView, because the map fragment comes from the inflated layout.
        // This is also where the lazy view model is first created.
        initMap()
        initToolbar()
        initObservers()
        App.getInstance().trackEvent("ReservationMap", "open")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Paired with clear in onStop, so updates only reach visible views.
        subscribeToViewModel()
    }

    override fun onStop() {
        super.onStop()
        disposable.clear()
    }

    companion object {
        /**
         * Sets only the id, so the view model gets an empty params map.
         */
        fun startWithId(ctx: Context, id: Int) {
            val intent = Intent(ctx, ReservationMapActivity::class.java)
            intent.putExtra("id", id)
            ctx.startActivity(intent)
        }

        /**
         * Sets only params, so the id falls back to -1.
         */
        fun startWithParams(ctx: Context, params: HashMap<String, String>) {
            val intent = Intent(ctx, ReservationMapActivity::class.java)
            intent.putExtra("params", params)
            ctx.startActivity(intent)
        }
    }
}
