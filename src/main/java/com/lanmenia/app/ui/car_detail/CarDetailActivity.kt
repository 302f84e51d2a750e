/*
 * Shows one vehicle's detail screen. The Detail passed in the launching intent drives a toolbar,
 * which holds the vehicle label and a favourite star, and a tabbed ViewPager whose pages depend on
 * the signed-in user's access flags. onCreate must assign detail before initToolbar and initTabs,
 * because both read it. Connectivity changes from the app-wide live data go to onConnected or
 * onConnectionLost, which toggle a no-network snackbar and pass the event on to every listener
 * added through addNetworkInterface. The active flag gates error reporting from async calls, and
 * an access update reporting the user offline closes the screen.
 */
package com.lanmenia.app.ui.car_detail

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.view.View

import com.lanmenia.app.adapter.TabsPagerAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.app.ConnectivityLiveData
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.features.notifications.domain.alerts.usecase.SetAlertsReadUseCase
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.interfaces.NetworkChangedInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.car_detail.data.usecase.ToggleFavouriteUseCase
import com.lanmenia.app.ui.car_detail.domain.model.FavouriteResponse
import com.lanmenia.app.ui.car_detail.domain.model.FragmentInfo
import com.lanmenia.app.ui.car_detail.fragments.routes.CarDetailRoutesFragment
import com.lanmenia.app.ui.car_detail.tabs.alerts.CarDetailAlertsFragment
import com.lanmenia.app.ui.car_detail.tabs.currently.CarDetailCurrentlyFragment
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.notifications.menu.domain.holder.SetAlertsReadResponse
import com.lanmenia.app.utils.NetworkUtil
import com.lanmenia.app.utils.ViewAnimationUtils

import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_car_detail.*

class CarDetailActivity : BaseActivity(), BaseApiViewInterface {

    //region Private parameters

    private lateinit var tabsAdapter: TabsPagerAdapter
    // Assigned in onCreate; checkConnectionRunnable reads it, so that runnable must not run before
    // onCreate.
    private lateinit var networkUtil: NetworkUtil
    // Public and lateinit: it is set only when the intent carries a Detail, so reading it before
    // onCreate, or after onCreate finished early for a missing extra, throws.
    lateinit var detail: Detail
    // Stays null until onCreate creates it, and sendReadAlerts does nothing while it is null.
    private var userService: UserService? = null
    private var readSent = false
    private var active = false

    //endregion

    //region Other parameters

    var useCaseHandler: UseCaseHandler = UseCaseHandler.getInstance()
    // Built lazily once by showSnackbar and reused afterwards; hideSnackbar dismisses it but keeps
    // the instance.
    private var snackbar: Snackbar? = null
    // Listeners are notified in the order they were added. Adding one twice makes it fire twice,
    // and remove drops only the first occurrence.
    private val networkInterfaces = mutableListOf<NetworkChangedInterface>()
    // The no-argument Handler binds to the looper of the thread that builds the activity, so the
    // delayed check runs there.
    private val handler = Handler()
    val apiErrorHandler = ApiErrorHandler(this, this, this)
    // Copy of detail.id taken in onCreate and sent with the mark-read request; it stays empty
    // until onCreate sets it.
    private var carId = ""

    //endregion

    //region Branch specific

    val availableFragments = mutableListOf<FragmentInfo>()

    //endregion

    //region Runnables

    private val checkConnectionRunnable = object : Runnable {
        override fun run() {
            // Runs 500 ms after the snackbar's retry tap. Tapping the action has already dismissed
            // the snackbar, so it is shown again if the device is still offline.
            if (!networkUtil.isConnected())
                showSnackbar()
        }

    }

    private val connectivityObserver = object : Observer<ConnectivityLiveData.Model> {
        override fun onChanged(model: ConnectivityLiveData.Model?) {
            model?.let {
                val isConnected = it.isConnected()
                // isConnected is compared with true and false explicitly, so a null result, like a
                // null model, changes nothing.
                if (isConnected == true) onConnected()
                else if (isConnected == false) onConnectionLost()
            }
        }
    }

    //endregion

    //region Branch specific

    private fun createFragments() {
        // Define visible fragments
        val access = loginManager.getAccessLiveData().value
        // If no Access value has arrived yet, both optional tabs default to hidden.
        val tabRoutesHistory = access?.routeHistory ?: false
        val tabAlerts = loginManager.getAccessLiveData().value?.alerts ?: false

        val currentlyFragment = CarDetailCurrentlyFragment.newInstance(detail)

        // Currently is always added first, so page 0 always exists; the order is Currently,
        // Routes, Alerts. For example, routeHistory false and alerts true give Currently at 0 and
        // Alerts at 1.
        availableFragments.add(FragmentInfo(getString(R.string.detail_title_currently), currentlyFragment, "Currently"))

        if (tabRoutesHistory) {
            val routesFragment = CarDetailRoutesFragment.newInstance(detail)
            availableFragments.add(FragmentInfo(getString(R.string.detail_title_routes), routesFragment, "Routes"))
        }

        if (tabAlerts) {
            val alertsFragment = CarDetailAlertsFragment.newInstance(detail)
            availableFragments.add(FragmentInfo(getString(R.string.detail_title_alerts), alertsFragment, "Alerts"))
        }

    }

    //endregion

    //region Private instances

    private fun checkConnection() {
        // Each retry tap posts another run, so quick repeated taps queue several checks, and
        // showSnackbar then reuses its single instance.
        handler.postDelayed(checkConnectionRunnable, 500)
    }

    private fun hideSnackbar() {
        snackbar?.let {
            it.dismiss()
        }
    }

    private fun initObservers() {
        // Observing with this activity as the owner detaches both observers on destroy, and the
        // current value is delivered as soon as the observer becomes active.
        App.getInstance().getConnectivityLiveData().observe(this, connectivityObserver)
        loginManager.getAccessLiveData().observe(this, object : Observer<Access> {
            override fun onChanged(access: Access?) {
                access?.let {
                    // Only an Access with online false closes the screen; a null value leaves it
                    // open.
                    if (!it.online) {
                        finish()
                    }
                }
            }
        })
    }

    private fun initTabs() {
        createFragments()

        // Set up the ViewPager with the sections adapter.
        tabsAdapter = TabsPagerAdapter(supportFragmentManager, availableFragments)
        // The adapter holds this same list instance, which refreshViewpager clears before a new
        // adapter replaces it.
        viewpager.adapter = tabsAdapter

        sliding_tabs.setupWithViewPager(viewpager)
        // There are at most three tabs, so this limit keeps every page alive once it has been
        // created.
        viewpager.offscreenPageLimit = 3
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Guards against a position outside the list before indexing it.
                if (position < availableFragments.size) {
                    val fragInfo = availableFragments[position]
                    (applicationContext as App).trackEvent("CarDetail", fragInfo.analyticsKey)

                    // Mark alerts as read
                    if (fragInfo.fragment is CarDetailAlertsFragment) {
                        // A mark-read request is sent each time the Alerts tab is selected;
                        // readSent is not checked here.
                        sendReadAlerts()
                    }
                }

            }
        })
    }

    private fun initToolbar() {
        // Define toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        // Zero elevation removes the action bar's shadow.
        supportActionBar?.elevation = 0F

        ibFav.setOnClickListener {
            // The analytics event is recorded on every tap, whatever the request's outcome.
            toggleFav()
            (applicationContext as App).trackEvent("CarDetail", "Favourite")
        }
        // Sets the initial star from the favourite flag carried in the intent.
        refreshFav()

        tvActionTitle.text = detail.label
    }

    private fun onConnected() {
        hideSnackbar()
        // Notify registered network listeners
        for (networkInterface in networkInterfaces) {
            networkInterface.onConnected()
        }
    }

    private fun onConnectionLost() {
        showSnackbar()
        // Notify registered network listeners
        for (networkInterface in networkInterfaces) {
            networkInterface.onConnectionLost()
        }
    }

    private fun toggleFav() {
        val carService = retrofit.create(CarService::class.java)
        // The requested state is derived from the local flag: favorite false sends 1 to add the
        // vehicle, and true sends 0 to remove it.
        val param = ToggleFavouriteUseCase.Params(loginManager.getToken(), detail.id, if (!detail.favorite) 1 else 0)
        val useCase = ToggleFavouriteUseCase(carService = carService)
        UseCaseHandler.getInstance().execute(useCase, param, object : UseCase.UseCaseCallback<ApiResponse<FavouriteResponse>> {
            override fun onSuccess(response: ApiResponse<FavouriteResponse>) {
                // The request may finish after `onStop`. Local state and the star change even then,
                // and only on success, so a failed call leaves `favorite` unchanged.
                detail.favorite = !detail.favorite
                refreshFav()
            }

            override fun onError(t: Throwable) {
                // Errors that arrive after onStop are dropped without any message.
                if (active) apiErrorHandler.handleException(t)
            }
        })
    }

    private fun refreshFav() {
        if (detail.favorite) {
            ibFav.setImageResource(R.drawable.ic_star_selected)
        } else {
            ibFav.setImageResource(R.drawable.ic_star_unselected)
        }
    }

    private fun refreshViewpager() {
        // `createFragments` only appends, so the list must be emptied first or every rebuild would
        // duplicate the tabs; `initTabs` adds the page listeners again, so the old ones go too.
        availableFragments.clear()
        viewpager.clearOnPageChangeListeners()
        initTabs()
        // Returns to the first tab, Currently, after the rebuild.
        viewpager.currentItem = 0
    }

    private fun sendReadAlerts() {
        if (userService != null) {
            val setAlertsReadUseCase = SetAlertsReadUseCase(userService!!)
            // The request identifies the vehicle by carId and authenticates with the current login
            // token.
            UseCaseHandler.getInstance().execute(setAlertsReadUseCase, SetAlertsReadUseCase.Params(loginManager.getToken(), carId),
                    object : UseCase.UseCaseCallback<ApiResponse<SetAlertsReadResponse>> {
                        override fun onSuccess(response: ApiResponse<SetAlertsReadResponse>) {
                            readSent = true
                        }

                        override fun onError(t: Throwable) {
                        }
                    })
        }
    }

    private fun showSnackbar() {
        if (snackbar == null) {
            // LENGTH_INDEFINITE keeps the bar up until hideSnackbar runs or the user taps the
            // action.
            snackbar = Snackbar.make(
                    rlParentLayout,
                    R.string.snackbar_no_network,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.snackbar_no_network_action) {
                        checkConnection()
                    }.setActionTextColor(ContextCompat.getColor(this, R.color.snack_green))
            snackbar?.view?.setBackgroundColor(ContextCompat.getColor(this, R.color.main_dark_gray))
        }
        snackbar?.show()
    }

    //endregion

    //region Override instances

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_detail)
        setStatusBarColor(R.color.colorPrimaryDark)
        networkUtil = NetworkUtil(applicationContext)

        // A missing extra yields null, but an extra of another type would throw at this cast. The
        // local val shadows the property until it is copied below.
        val detail = intent.getSerializableExtra("detail") as Detail?
        if (detail == null) {
            finish()
            // Returning here skips all setup and leaves detail unassigned. Calling finish inside
            // onCreate also sends the activity straight to destruction, without onStart.
            return
        } else {
            this.detail = detail
            carId = detail.id
        }
        // Created once per activity and reused by every mark-read request.
        userService = retrofit.create(UserService::class.java)

        initToolbar()

        initTabs()
        // Observers start after the tabs exist, so a connectivity event can reach fragments that
        // have already registered.
        initObservers()
        App.getInstance().trackEvent("CarDetail", "open")
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // After finish, the event still goes to super, and super's result is returned.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(menuItem)
    }

    override fun onStart() {
        super.onStart()
        // `active` marks the window between `onStart` and `onStop` in which async callbacks may
        // show errors.
        active = true
    }

    override fun onStop() {
        super.onStop()
        active = false
    }

    //endregion

    fun onFragmentNoPermission() {
        // Rebuilds the tabs from the current access flags, so a tab whose flag is now off
        // disappears.
        refreshViewpager()
    }

    fun addNetworkInterface(networkChangedInterface: NetworkChangedInterface) {
        networkInterfaces.add(networkChangedInterface)
    }

    fun removeNetworkInterface(networkChangedInterface: NetworkChangedInterface) {
        networkInterfaces.remove(networkChangedInterface)
    }

    fun toggleToolbar(show: Boolean) {
        if (show) {
            ViewAnimationUtils.showView(llTop, View.VISIBLE, null)
        } else {
            // GONE, unlike INVISIBLE, frees the top bar's space in the layout.
            ViewAnimationUtils.hideView(llTop, View.GONE, null)
        }
    }

    override fun doLogout() {
        // Calls the logout provided by BaseActivity.
        logout()
    }

    override fun closeActivity() = finish()

    companion object {
        /** Opens the vehicle's detail, as the live map's vehicle sheet and the search do. */
        fun start(context: Context, detail: Detail) {
            // The extra key must match the one onCreate reads, or the activity finishes
            // immediately.
            context.startActivity(Intent(context, CarDetailActivity::class.java).putExtra("detail", detail))
        }
    }
}
