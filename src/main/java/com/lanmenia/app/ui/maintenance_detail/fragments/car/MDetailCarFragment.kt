/*
 * Shows one car's maintenance detail: a map, a photo and a list of items in a bottom sheet. After
 * the view is created, the fragment injects its dependencies, wires up the sheet, the list and the
 * click handlers, and then builds a CarViewModel for the car id from its arguments, passing itself
 * as the view. Between onStart and onStop it follows the view model's car data, loading and image
 * streams on the main thread. The view model calls back through the ViewInterface methods for
 * files, permissions, content queries and upload parts. Those helpers return null, false or
 * Uri.EMPTY when the fragment has no context.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.car

import android.arch.lifecycle.ViewModelProviders
import android.content.ComponentName
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.maps.SupportMapFragment
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.dialogs.PhotoSourceDialog
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.interfaces.PhotoSourceListener
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.ui.event_map.EventMapActivity
import com.lanmenia.app.ui.image.ImageActivity
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.viewmodel.CarViewModel
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.viewmodel.CarViewModelFactory
import com.lanmenia.app.utils.AppUpdater
import com.lanmenia.app.utils.FilePartFactory
import com.lanmenia.app.utils.MarkerIconGenerator
import com.lanmenia.app.utils.PermissionChecker
import draugiemgroup.mapon.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import javax.inject.Inject
import logging.log.Logger
import okhttp3.MultipartBody
import retrofit2.Retrofit

/**
 * Implements both view interfaces so the view model and ApiErrorHandler can call back into this
 * fragment for errors, logout, closing and the platform helpers below.
 */
class MDetailCarFragment : Fragment(), ViewInterface, BaseApiViewInterface {


    /**
     * Filled by the app component in onViewCreated; being lateinit, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var retrofit: Retrofit

    @Inject
    lateinit var loginManager: LoginManager

    @Inject
    lateinit var appUpdater: AppUpdater


    /**
     * Stays null if there is no context or no arguments when the view is created; every
     * viewModel?. call then does nothing, and the map gets a null callback.
     */
    private var viewModel: CarViewModel? = null
    private var adapter: BaseItemAdapter? = null

    private val disposable = CompositeDisposable()
    /**
     * Lazy, so context is read on first use, which is when the factory is built in onViewCreated
     * and the fragment is attached.
     */
    private val apiErrorHandler by lazy {
        ApiErrorHandler(context, this, this)
    }

    /**
     * Maps the dialog choice onto the view model; an id matching neither gallery nor camera is
     * ignored.
     */
    private val photoSourceListener = object : PhotoSourceListener {
        override fun onPhotoSourceSelected(photoSource: Int) {
            when (photoSource) {
                PhotoSourceDialog.galleryId() -> viewModel?.onChooseImage()
                PhotoSourceDialog.cameraId() -> viewModel?.onTakePicture()
            }
        }
    }
    /**
     * Last URL passed to loadImage, read by the image click handler to open the full-screen
     * viewer.
     */
    private var imageUrl: String? = ""

    /**
     * Item taps in the list are deliberately ignored.
     */
    private val itemClickListener = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
        }
    }


    companion object {
        /**
         * Stores the id under "carId", the key onViewCreated reads; a missing value becomes an
         * empty string there.
         */
        fun newInstance(carId: String): Fragment {
            val bundle = Bundle()
            return MDetailCarFragment().apply {
                bundle.putString("carId", carId)
                arguments = bundle
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (context?.applicationContext as App).getAppComponent().inject(this)

        // These three helpers call view!!, so they have to run here, after onCreateView has
        // returned the layout.
        initBottomSheet()
        initRecycler()
        setupClickListeners()
        // The view model is built after the click listeners are set, which is fine because those
        // lambdas only read viewModel when tapped.
        context?.let { ctx ->
            arguments?.let { args ->
                viewModel = ViewModelProviders.of(
                    this,
                    CarViewModelFactory(
                        retrofit.create(MaintenanceService::class.java),
                        loginManager, args.getString("carId") ?: "",
                        MarkerIconGenerator(ctx),
                        this,
                        apiErrorHandler
                    )
                ).get(CarViewModel::class.java)
            }
        }
        // Must follow view model creation, because mapCallback is read once here; called earlier
        // it would hand getMapAsync a null callback.
        initMap()
    }

    private fun initMap() {
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).apply {
            this.getMapAsync(viewModel?.mapCallback())
        }
    }


    fun initBottomSheet() {
        // Coordinator height is zero until the first layout pass, so the peek height is computed
        // in a global layout listener, which removes itself first so it runs only once.
        view!!.findViewById<CoordinatorLayout>(ViewIds.coordinator).viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view!!.findViewById<CoordinatorLayout>(ViewIds.coordinator).viewTreeObserver.removeOnGlobalLayoutListener(this)

                    context?.let {
                        // Collapsed sheet height is the coordinator height minus the dimension,
                        // e.g. 1200 px minus 450 px gives a 750 px sheet, leaving 450 px at the
                        // top uncovered.
                        val peekHeight = view!!.findViewById<CoordinatorLayout>(ViewIds.coordinator).height -
                                it.resources.getDimensionPixelSize(R.dimen.dp_180)

                        BottomSheetBehavior.from(view!!.findViewById<RecyclerView>(ViewIds.recycler)).apply {
                            this.peekHeight = peekHeight
                        }
                    }
                }
            })
    }

    /**
     * The adapter is kept in a field so populateList can replace its items later; nothing is set
     * up if the fragment has no context.
     */
    fun initRecycler() {
        context?.let {
            adapter = BaseItemAdapter(it, itemClickListener)

            view!!.findViewById<RecyclerView>(ViewIds.recycler).apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@MDetailCarFragment.context)
                adapter = this@MDetailCarFragment.adapter
            }
        }
    }

    private fun setupClickListeners() {
        view!!.findViewById<RelativeLayout>(ViewIds.rlNoImageLayout).setOnClickListener { openPhotoSourceDialog() }
        view!!.findViewById<ImageView>(ViewIds.ivPhoto).setOnClickListener { openPhotoSourceDialog() }
        view!!.findViewById<View>(ViewIds.vMapClickable).setOnClickListener { viewModel?.onMapClicked() }
        // Opens the full-screen viewer only once ivCarImage has a drawable; loadImage also hides
        // this view whenever there is no image.
        view!!.findViewById<View>(ViewIds.vImageClick).setOnClickListener {
            if (view!!.findViewById<ImageView>(ViewIds.ivCarImage).drawable != null) {
                activity?.let { activity ->
                    imageUrl?.let {
                        ImageActivity.start(
                            activity,
                            it,
                            view!!.findViewById(ViewIds.ivCarImage)
                        )
                    }
                }
            }
        }
    }

    fun openPhotoSourceDialog() {
        context?.let {
            PhotoSourceDialog(it , photoSourceListener).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mdetail_car, container, false)
    }

    /**
     * Subscriptions are made here and cleared in onStop, so updates only reach the views while the
     * fragment is started.
     */
    override fun onStart() {
        super.onStart()
        subscribeToViewModel()
    }

    override fun onStop() {
        super.onStop()
        // clear keeps the CompositeDisposable usable, so the next onStart can add new
        // subscriptions to it.
        disposable.clear()
    }

    /**
     * Runs on every onStart: it adds three subscriptions, then calls start. Each run subscribes
     * before start is called.
     */
    fun subscribeToViewModel() {
        viewModel?.let { viewModel ->
            disposable.add(viewModel.carData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { populateList(it) })
            disposable.add(viewModel.loading()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { toggleLoader(it) })
            disposable.add(viewModel.image()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { loadImage(it) })
            viewModel.start()
        }
    }

    private fun populateList(list: List<BaseAdapterItem>) {
        adapter?.setItems(list)
    }

    fun toggleLoader(loading: Boolean?) {
        // A null value counts as not loading, so the full-screen loader is hidden.
        view!!.findViewById<RelativeLayout>(ViewIds.rlLoaderFull).setVisibility(if (loading == true) VISIBLE else GONE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Casts the host to BaseActivity; any other host activity throws ClassCastException.
     */
    override fun doLogout() {
        (activity as BaseActivity).logout()
    }

    override fun showError(@StringRes messageRes: Int) {
        context?.let {
            Toast.makeText(it, messageRes, Toast.LENGTH_LONG).show()
        }
    }

    override fun closeActivity() {
        activity?.let {
            it.finish()
        }
    }

    /**
     * Internal files directory, or null when detached.
     */
    override fun photoDirectory(): File? {
        return context?.filesDir
    }

    override fun hasPermissions(perms: List<String>): Boolean {
        context?.let {
            return PermissionChecker.hasPermissions(perms, it)
        }
        return false
    }

    /**
     * The URL is saved before branching, so a blank URL also replaces the previous one.
     */
    fun loadImage(url: String?) {
        imageUrl = url
        // No image: show the placeholder that opens the photo source dialog
        if (url == null || url.isBlank()) {
            view!!.findViewById<ImageView>(ViewIds.ivPhoto).visibility = GONE
            view!!.findViewById<View>(ViewIds.vImageClick).visibility = GONE
            view!!.findViewById<ImageView>(ViewIds.ivCarImage).setImageResource(android.R.color.transparent)
            view!!.findViewById<RelativeLayout>(ViewIds.rlNoImageLayout).visibility = VISIBLE
            view!!.findViewById<RelativeLayout>(ViewIds.rlBackground).setBackgroundResource(R.color.white_maintenance)
        } else {
            Logger.debug("glide load $url")
            // Both listener methods return false, so Glide still sets the drawable or error
            // itself. The listener only swaps the placeholder, overlay and background; onException
            // repeats the blank-URL branch.
            Glide.with(context)
                .load(url)
                .listener(object : RequestListener<String, GlideDrawable> {
                    override fun onResourceReady(
                        resource: GlideDrawable?,
                        model: String?,
                        target: Target<GlideDrawable>?,
                        isFromMemoryCache: Boolean,
                        isFirstResource: Boolean
                    ): Boolean {
                        Logger.debug("glide resource ready")
                        view!!.findViewById<ImageView>(ViewIds.ivPhoto).visibility = VISIBLE
                        view!!.findViewById<View>(ViewIds.vImageClick).visibility = VISIBLE
                        view!!.findViewById<RelativeLayout>(ViewIds.rlNoImageLayout).visibility = GONE
                        view!!.findViewById<RelativeLayout>(ViewIds.rlBackground).setBackgroundResource(R.color.main_dark_gray)
                        return false
                    }

                    override fun onException(
                        e: Exception?,
                        model: String?,
                        target: Target<GlideDrawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Logger.debug("glide exception")
                        view!!.findViewById<ImageView>(ViewIds.ivPhoto).visibility = GONE
                        view!!.findViewById<View>(ViewIds.vImageClick).visibility = GONE
                        view!!.findViewById<ImageView>(ViewIds.ivCarImage).setImageResource(android.R.color.transparent)
                        view!!.findViewById<RelativeLayout>(ViewIds.rlNoImageLayout).visibility = VISIBLE
                        view!!.findViewById<RelativeLayout>(ViewIds.rlBackground).setBackgroundResource(R.color.white_maintenance)
                        return false
                    }
                })
                .into(view!!.findViewById<ImageView>(ViewIds.ivCarImage))
        }
    }


    /**
     * The authority is the package name plus ".provider", which must match a FileProvider declared
     * in the manifest, or getUriForFile throws; without context the result is Uri.EMPTY.
     */
    override fun getUriForFile(file: File): Uri {
        context?.let {
            return FileProvider.getUriForFile(it, it.applicationContext.packageName + ".provider", file)
        }
        return Uri.EMPTY
    }

    override fun resolveActivity(intent: Intent): ComponentName? {
        context?.let {
            return intent.resolveActivity(it.packageManager)
        }
        return null
    }

    /**
     * Delegates to the content resolver; returns null when detached, as does a resolver query that
     * finds nothing.
     */
    override fun query(
        uri: Uri?,
        filePathColumn: Array<String>,
        selection: String?,
        selectionArgs: Array<String>?,
        order: String?
    ): Cursor? {
        context?.let {
            return it.contentResolver.query(uri, filePathColumn, selection, selectionArgs, order)
        }
        return null
    }

    override fun createPart(partName: String, fileUri: Uri, file: File): MultipartBody.Part? {
        context?.let {
            return FilePartFactory.prepareFilePart(partName, fileUri, it, file)
        }
        return null
    }

    /**
     * Opens the event map for the location the view model supplies; ignored when detached.
     */
    override fun showCarLocation(carLocation: CarViewModel.CarLocationData) {
        activity?.let {
            EventMapActivity.start(it, carLocation)
        }
    }

    /**
     * Results of pickers or camera intents started for the view model are passed straight to it to
     * handle by request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Permission outcomes are forwarded with only the request code and grant results, dropping the
     * permission names.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        viewModel?.onPermissionsResult(requestCode, grantResults)
    }


}
