/*
 * Shows the vehicle map screen and its overlays, and forwards user actions, settings changes and
 * live data to a CarMapPresenterContract that does the map work. Lifecycle drives the flow:
 * onCreate injects dependencies and subscribes to the settings view model, socket data and marker
 * data; onViewCreated builds the presenter and wires the buttons; onResume hands the map callback
 * to the presenter; onPause saves map state into the view model. The presenter calls back through
 * the CarMapView methods to show sheets, toggle views and open other screens. The fragment-scoped
 * MapSettingsDialogViewModel is the state shared across those steps and across re-creation of the
 * presenter.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import android.support.v7.widget.Toolbar
import android.support.v4.content.ContextCompat
import com.lanmenia.app.utils.extensions.setFragmentResultListener
import android.arch.lifecycle.ViewModelProvider
import com.google.android.gms.maps.SupportMapFragment
import android.support.design.widget.FloatingActionButton
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseFragment
import com.lanmenia.app.localisation.TextViewTranslatable
import com.lanmenia.app.localisation.localize
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.beacons_search.BeaconsSearchFragment
import com.lanmenia.app.ui.car_group_dialog.CarGroupDialogActivity
import com.lanmenia.app.ui.distance_measurement.DistanceMeasurementActivity
import com.lanmenia.app.ui.map_beacon.MapBeaconDetailFragment
import com.lanmenia.app.ui.map_nearby_vehicle_list.MapNearbyVehicleListFragment
import com.lanmenia.app.ui.map_settings.MapSettingsDialogFragment
import com.lanmenia.app.ui.map_settings.MapSettingsDialogViewModel
import com.lanmenia.app.ui.map_vehicle_info.MapVehicleInfoFragment
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import com.lanmenia.app.ui.search.SearchActivity
import com.lanmenia.app.utils.PermissionChecker
import com.lanmenia.app.utils.ScreenUtils
import com.lanmenia.app.utils.extensions.observeLiveData
import com.lanmenia.app.utils.extensions.translate
import javax.inject.Inject
import com.lanmenia.app.sdk.socket.routes.struct.GetActiveRe
import draugiemgroup.mapon.R
import views.ApiErrorView
import logging.log.Logger
import com.lanmenia.app.ViewIds as ResourceIds
import transition.DialogTransition

/**
 * Acts as the passive view: it holds no map logic itself and answers presenter requests, returning
 * 0 or false when detached instead of failing.
 */
class CarMapFragment : BaseFragment(), View.OnClickListener, CarMapView, ApiErrorView {

    companion object {
        fun newInstance(): CarMapFragment {
            return CarMapFragment()
        }
    }

    /**
     * Each sheet reference is kept only so the previous sheet of the same kind can be dismissed
     * before a new one is shown.
     */
    private var nearbyVehicleListSheet: MapNearbyVehicleListFragment? = null
    private var vehicleInfoSheet: MapVehicleInfoFragment? = null
    private var beaconDetailSheet: MapBeaconDetailFragment? = null
    /**
     * Assigned in onCreate, then read in onViewCreated and onPause, so it must not be touched
     * before onCreate runs.
     */
    private lateinit var mapSettingsDialogViewModel: MapSettingsDialogViewModel

    /**
     * Tags the car-group dialog launch; onActivityResult compares incoming results against this
     * value.
     */
    private val requestCode = 12231

    /**
     * Filled by the app component in onCreate; it supplies markers, a loading state and refresh().
     */
    @Inject
    lateinit var mapMarkersLiveData: MapMarkersLiveData
    lateinit var loginManager: LoginManager

    /**
     * Uses INVISIBLE rather than GONE, so the indicator keeps its layout space while hidden.
     */
    override fun setLocationIndicatorVisible(isVisible: Boolean) {
        requireView().findViewById<ImageView>(ResourceIds.locationIndicator).visibility =
            if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    override fun showMessage(message: String) = showToast(message)

    override fun isActive(): Boolean = isAdded

    /**
     * Reports false when the fragment has no context, so the presenter treats a detached view as
     * lacking permission.
     */
    override fun hasLocationPermission(): Boolean {
        return context?.let {
            PermissionChecker.hasPermission("android.permission.ACCESS_FINE_LOCATION", it)
        } ?: false
    }

    /**
     * The message is passed through translate before display, and nothing is shown while detached.
     */
    private fun showToast(message: String) {
        context?.let {
            Toast.makeText(it, translate(message), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * This is the only assignment of the lateinit presenter field; any presenter call before it
     * throws UninitializedPropertyAccessException.
     */
    override fun setPresenter(presenter: CarMapPresenterContract) {
        this.presenter = presenter
    }

    private lateinit var presenter: CarMapPresenterContract

    override fun onLogoutRequired() {
        logout()
    }

    /**
     * Assumes the host activity is a BaseActivity; the cast throws ClassCastException otherwise.
     */
    override fun logout() {
        Logger.log("should logout")
        activity?.let {
            (it as BaseActivity).logout()
        }
    }

    /**
     * The reset-camera button localizes its own label, and a tap asks the presenter to reset the
     * camera with true.
     */
    fun initViews() {
        val resetCameraBtn = requireView().findViewById<Button>(ResourceIds.bAllCars)
        resetCameraBtn.localize()
        resetCameraBtn.setOnClickListener {
            presenter.resetCamera(true)
        }
    }

    /**
     * With transitions supported, the dialog opens through a shared-element animation from the
     * car-groups button, and nothing is launched if the activity is gone. Otherwise it starts with
     * no animation. Both paths use requestCode so onActivityResult can recognise the reply.
     */
    override fun openCarGroupDialog() {
        val intent = Intent(activity, CarGroupDialogActivity::class.java)
        if (ScreenUtils.supportsTransitions()) {
            activity?.let {
                DialogTransition.addExtras(
                    intent,
                    ContextCompat.getColor(it, R.color.white),
                    R.drawable.ic_car_map_fab
                )
                // The transition name "dialog_transition" pairs the button with the dialog;
                // DialogTransition.addExtras passes the white colour and the FAB icon to the
                // dialog.
                val options = ActivityOptions.makeSceneTransitionAnimation(
                    it, view?.findViewById<FrameLayout>(
                        ResourceIds.carGroupsButton
                    ), "dialog_transition"
                )
                startActivityForResult(intent, requestCode, options.toBundle())
            }
        } else {
            startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Adds the search on top of full_screen_container rather than replacing, and puts it on the
     * back stack so Back returns to the map. The target fragment lets the search report back to
     * this fragment.
     */
    override fun openBeaconsSearch() {
        parentFragmentManager.beginTransaction()
            .addToBackStack(null)
            .add(
                R.id.full_screen_container,
                BeaconsSearchFragment.newInstance().apply { setTargetFragment(this@CarMapFragment, 0) },
                "BeaconsSearchFragment"
            )
            .commit()
    }

    /**
     * Dismissing the old sheet first means at most one tracked beacon sheet is open; the beacon id
     * is narrowed with toInt for the sheet argument.
     */
    override fun showBeaconDetail(beacon: BeaconDetails) {
        beaconDetailSheet?.dismiss()
        val fragment = MapBeaconDetailFragment.newInstance(beacon.beacon.id.toInt())
        fragment.show(parentFragmentManager, null)
        beaconDetailSheet = fragment
    }

    override fun showVehicleInfo(vehicleId: Int) {
        vehicleInfoSheet?.dismiss()
        val fragment = MapVehicleInfoFragment.newInstance(vehicleId)
        fragment.show(parentFragmentManager, null)
        vehicleInfoSheet = fragment
    }

    override fun showNearbyVehicles(vehicleId: Int) {
        nearbyVehicleListSheet?.dismiss()
        val fragment = MapNearbyVehicleListFragment.newInstance(vehicleId)
        fragment.show(parentFragmentManager, null)
        nearbyVehicleListSheet = fragment
    }

    override fun openSearch() {
        activity?.let {
            SearchActivity.start(it)
        }
    }

    override fun closeScreen() {
        activity?.finish()
    }

    /**
     * Uses GONE, and the safe call makes it a no-op when the view no longer exists.
     */
    override fun setAllCarsButtonVisible(isVisible: Boolean) {
        view?.findViewById<Button>(ResourceIds.bAllCars)?.apply {
            visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns 0 as the colour when detached; the two dimension lookups below likewise fall back to
     * 0.
     */
    override fun getColor(colorRes: Int): Int {
        return context?.let { ContextCompat.getColor(it, colorRes) } ?: 0
    }

    override fun getDimensionPixelSize(dimenRes: Int): Int {
        return context?.resources?.getDimensionPixelSize(dimenRes) ?: 0
    }

    override fun getDimension(dimenRes: Int): Float {
        return context?.resources?.getDimension(dimenRes) ?: 0F
    }

    /**
     * Overlay visibility is toggled by onStart and by the marker loading state.
     */
    override fun setOverlayVisible(isVisible: Boolean) {
        if (isVisible)
            requireView().findViewById<RelativeLayout>(ResourceIds.overlay).visibility =
                View.VISIBLE
        else
            requireView().findViewById<RelativeLayout>(ResourceIds.overlay).visibility =
                View.GONE
    }

    override fun refreshCarData() {
        mapMarkersLiveData.refresh()
    }

    /**
     * A MenuHolderActivity host also gets a white back arrow as its up indicator; a
     * MenuFragmentActivity host only gets the toolbar. Every host then has its title hidden, and
     * the toolbar search field reports taps to onClick.
     */
    private fun setupActionBar() {
        if (activity is MenuFragmentActivity) {
            (activity as MenuFragmentActivity?)?.setSupportActionBar(requireView().findViewById<Toolbar>(ResourceIds.toolbar))
        } else if (activity is MenuHolderActivity) {
            (activity as MenuHolderActivity?)?.run {
                setSupportActionBar(requireView().findViewById<Toolbar>(ResourceIds.toolbar))
                supportActionBar?.setDisplayShowTitleEnabled(false)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                context?.apply {
                    supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
                }
            }
        }
        (activity as BaseActivity?)?.supportActionBar?.setDisplayShowTitleEnabled(false)

        requireView().findViewById<TextViewTranslatable>(ResourceIds.toolbarSearch).setOnClickListener(this)
    }

    /**
     * A null route, route or path is ignored, so only an actual path reaches the presenter.
     */
    private fun onActiveRouteChanged(activeRoute: GetActiveRe?) {
        activeRoute?.route?.path?.let {
            presenter.onPathDecoded(it)
        }
    }

    private fun onTrafficChanged(isEnabled: Boolean) {
        presenter.setTrafficEnabled(isEnabled)
    }

    private fun onClusterChanged(isEnabled: Boolean) {
        presenter.setClusterEnabled(isEnabled)
    }

    private fun onMapTypeChanged(mapType: Int) {
        presenter.setMapType(mapType)
    }

    /**
     * A null selection from the settings view model is dropped rather than clearing the
     * presenter's beacon.
     */
    private fun onBeaconSelected(beacon: BeaconDetails?) {
        beacon?.let {
            presenter.selectBeacon(it)
        }
    }

    private fun onTerritoriesChanged(isEnabled: Boolean) {
        presenter.setTerritoriesEnabled(isEnabled)
    }

    private fun onBeaconsVisibilityChanged(isEnabled: Boolean) {
        presenter.onBeaconFilterClicked(isEnabled)
    }

    /**
     * Injection must run before any observer touches mapMarkersLiveData, and the host's
     * application is expected to be App.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = this.activity?.application as App
        app.getAppComponent().inject(this)

        // Results published under the key "CarMapFragment" carry a serialized Detail under
        // "vehicleDetail", which the presenter then selects.
        setFragmentResultListener("CarMapFragment") { _, bundle: Bundle ->
            presenter.selectDetail(bundle.getSerializable("vehicleDetail") as Detail)
        }

        // Scoped to this fragment, so the same view model instance outlives view re-creation and
        // holds the state saved in onPause.
        val mapSettingsDialogViewModel = ViewModelProvider(
            this,
            getViewModelFactory()
        ).get(
            MapSettingsDialogViewModel::class.java
        )

        observeLiveData(mapSettingsDialogViewModel.getMapType(), ::onMapTypeChanged)
        observeLiveData(mapSettingsDialogViewModel.getTrafficEnabled(), ::onTrafficChanged)
        observeLiveData(mapSettingsDialogViewModel.getClusterEnabled(), ::onClusterChanged)
        observeLiveData(mapSettingsDialogViewModel.getTerritoriesEnabled(), ::onTerritoriesChanged)
        observeLiveData(mapSettingsDialogViewModel.getBeaconsEnabled(), ::onBeaconsVisibilityChanged)
        observeLiveData(mapSettingsDialogViewModel.getSelectedBeacon(), ::onBeaconSelected)

        this.mapSettingsDialogViewModel = mapSettingsDialogViewModel

        // Socket updates of the active route feed onActiveRouteChanged, which only forwards
        // non-null paths.
        observeLiveData(
            App.getInstance().getRepositoryManager().getSocketRepository().getActiveRoute(),
            ::onActiveRouteChanged
        )

        // The loading state drives the overlay: true shows it, false hides it.
        observeLiveData(mapMarkersLiveData.getLoadingState(), ::setOverlayVisible)

        // Null marker emissions are skipped, so the presenter only sees real marker data.
        observeLiveData(mapMarkersLiveData) {
            if (it != null) {
                presenter.onMarkersUpdated(it)
            }
        }

        // Vehicle positions are forwarded as received, with no null check here.
        observeLiveData(App.getInstance().getRepositoryManager().getSocketRepository().getVehiclePosition()) {
            presenter.onVehiclePositionUpdated(it)
        }
    }

    /**
     * Order matters: the presenter must exist before setupClickListeners,
     * requestLocationPermission and initViews, since each of them calls it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host is a BaseActivity (MenuFragmentActivity or MenuHolderActivity). When context is
        // null, no presenter is created.
        context?.let {
            val retrofit = (it as BaseActivity).getRetrofit()
            val loginManager = it.getLoginManager()

            // The constructed object is not stored here; the presenter field is only assigned
            // through setPresenter. Camera position, follow flag and selected detail and beacon
            // come from the view model, restoring what onPause saved.
            CarMapPresenter(
                view = this,
                retrofit = retrofit,
                loginManager = loginManager,
                context = it, apiErrorHandler = ApiErrorHandler(it, this, this),
                cameraPosition = mapSettingsDialogViewModel.getLastCameraPosition(),
                followSelected = mapSettingsDialogViewModel.isLastFollowEnabled(),
                selectedDetail = mapSettingsDialogViewModel.getLastSelectedDetail(),
                selectedBeacon = mapSettingsDialogViewModel.getLastSelectedBeacon()
            )
        }

        setupActionBar()

        setHasOptionsMenu(true)

        // Asks for location only after the action bar is set up, using the presenter's request
        // code.
        requestLocationPermission()

        setupClickListeners()

        initViews()
    }

    /**
     * After wiring the four buttons, the presenter decides whether the car-groups control is
     * shown.
     */
    private fun setupClickListeners() {
        requireView().findViewById<FrameLayout>(ResourceIds.carGroupsButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(ResourceIds.mapSettingsButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(ResourceIds.mapBeaconsButton).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(ResourceIds.mapDistanceButton).setOnClickListener(this)

        presenter.updateGroupsVisibility()
    }

    /**
     * A result with the matching request code and RESULT_OK applies the returned group filter;
     * markers are refreshed for every result, including a cancelled dialog or another request
     * code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // Expects a HashMap of group id to Boolean under "groups_map"; a missing extra makes
            // the cast fail.
            val groupIdsMap = data?.getSerializableExtra("groups_map") as HashMap<String, Boolean>
            presenter.onGroupFilterChanged(groupIdsMap)
        }
        mapMarkersLiveData.refresh()
    }

    /**
     * Dispatches by view id. Map settings opens as a dialog with this fragment as target, distance
     * measurement starts a new activity, and the other ids are left to the presenter.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.fab_map_settings -> MapSettingsDialogFragment.newInstance()
                .apply { setTargetFragment(this@CarMapFragment, 0) }.show(parentFragmentManager, null)
            R.id.tvToolbarSearch -> presenter.onSearchClicked()
            R.id.fabCarGroups -> presenter.onCarFilterClicked()
            R.id.fab_map_beacons -> presenter.onBeaconSearchClicked()
            R.id.fab_map_distance -> DistanceMeasurementActivity.start(requireActivity())
        }
    }

    /**
     * Runtime permission requests only exist from API 23, and nothing is requested when fine
     * location is already granted or the fragment is detached.
     */
    private fun requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = listOf("android.permission.ACCESS_FINE_LOCATION")
            val context = context
            if (context != null && !PermissionChecker.hasPermissions(permissions, context)) {
                requestPermissions(
                    permissions.toTypedArray(),
                    presenter.getLocationRequestCode()
                )
            }
        }
    }

    /**
     * Forwards every permission result, so the presenter must match the request code it handed out
     * in requestLocationPermission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onPermissionResult(requestCode, grantResults)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_car_map, container, false)
    }

    /**
     * Settings are reapplied before the map is requested, so the presenter has current settings
     * when the map callback arrives.
     */
    override fun onResume() {
        super.onResume()
        presenter.onMapSettingsChanged()
        initMap()
    }

    /**
     * Expects a SupportMapFragment in the child manager under R.id.map; the cast fails if it is
     * absent.
     */
    private fun initMap() {
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The presenter's asPresenter() object receives the map once it is ready.
        mapFragment.getMapAsync(this@CarMapFragment.presenter.asPresenter())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Saves the camera, follow flag and selections into the view model before the presenter is
     * paused, so a rebuilt presenter in onViewCreated can restore them.
     */
    override fun onPause() {
        super.onPause()
        with(mapSettingsDialogViewModel) {
            setLastCameraPosition(presenter.getCameraPosition())
            setLastFollowEnabled(presenter.isFollowingSelected())
            setLastSelectedDetail(presenter.getSelectedDetail())
            setLastSelectedBeacon(presenter.getSelectedBeacon())
        }
        presenter.onViewPaused()
    }

    override fun onStart() {
        super.onStart()
        // The overlay is shown on every start and stays until the marker loading state reports
        // false.
        setOverlayVisible(true)
        presenter.onViewOpened()
    }

    /**
     * Tells the presenter the view is gone after the fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onViewDestroyed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

}
