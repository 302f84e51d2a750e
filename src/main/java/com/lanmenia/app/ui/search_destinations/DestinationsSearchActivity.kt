/*
 * Lets the user pick a destination and returns it to the calling activity. Each edit of the search
 * field is pushed into a BehaviorSubject; while the activity is started, that stream is debounced
 * by 200 ms and passed to doSearch. A blank phrase shows addresses picked earlier, read from
 * Realm. Any other phrase fills the list from a Places request made through a lazily built
 * Retrofit service. Tapping an item fetches that place's details, stores it in Realm with the
 * current time, and finishes with its address and coordinates as result extras. Every subscription
 * lives in one CompositeDisposable, which onStop clears.
 */
package com.lanmenia.app.ui.search_destinations

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.gson.GsonBuilder
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.config.ApiConfig
import com.lanmenia.app.database.model.StoredAddress
import com.lanmenia.app.gson.adapter.StringTypeAdapter
import com.lanmenia.app.network.api.PlaceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.search.list.items.NoDataItem
import com.lanmenia.app.ui.search_destinations.adapter.PlaceAddressItem
import com.lanmenia.app.ui.search_destinations.model.GetPlaceResponse
import com.lanmenia.app.ui.search_destinations.model.GetPlacesResponse
import com.lanmenia.app.ui.search_destinations.usecase.GetPlace
import com.lanmenia.app.ui.search_destinations.usecase.GetPlaces
import com.lanmenia.app.utils.KeyboardUtils
import com.lanmenia.app.utils.PermissionChecker
import draugiemgroup.mapon.R
import io.realm.Realm
import io.realm.Sort
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_search_destinations.*
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DestinationsSearchActivity : BaseActivity() {

    companion object {
        private const val EXTRA_ADDRESS: String = "draugiemgroup.mapondestinations_search.extra.address"
        private const val EXTRA_LAT: String = "draugiemgroup.mapondestinations_search.extra.lat"
        private const val EXTRA_LNG: String = "draugiemgroup.mapondestinations_search.extra.lng"

        /**
         * Callers use these keys to read the address (String) and latitude and longitude (Double)
         * from the result Intent.
         */
        fun getExtraAddressKey(): String {
            return EXTRA_ADDRESS
        }

        fun getExtraLatKey(): String {
            return EXTRA_LAT
        }

        fun getExtraLngKey(): String {
            return EXTRA_LNG
        }

        /**
         * The result comes back to the caller with requestCode: RESULT_OK carries the three
         * extras, and the toolbar home button gives RESULT_CANCELED.
         */
        fun start(ctx: Activity, requestCode: Int){
            val intent = Intent(ctx, DestinationsSearchActivity::class.java)
            ctx.startActivityForResult(intent, requestCode)
        }
    }

    private fun hasLocationPerm(): Boolean {
        return PermissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, this)
    }

    /**
     * Stays null until the fused client reports a last-known location, so searches before that
     * pass null to GetPlaces.
     */
    private var userLocation: LatLng? = null

    /**
     * Filled once in onCreate, newest first, and shown unchanged whenever the phrase is blank.
     */
    private val historyAddresses: MutableList<BaseAdapterItem> = mutableListOf()
    /**
     * 400 * 1000 = 400000, passed to GetPlaces together with userLocation.
     */
    private val KM_400_IN_METERS = 400 * 1000

    private fun initRecycler() {
        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(this)
        // This first access to the lazy adapter needs itemClick, which is declared later but is a
        // plain property, so it is already set during construction, before onCreate.
        recycler.adapter = adapter
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_search_back_png))

        etSearchText.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke emits here, and the debounce in onStart collapses fast typing
                // into one search.
                phraseBehavior.onNext(s.toString())
            }

        })
    }

    private fun populateHistoryAddresses() {
        val realm = Realm.getDefaultInstance()
        // The values are copied into PlaceAddressItem while the Realm is still open, so the items
        // remain usable after close().
        realm.where(StoredAddress::class.java).findAllSorted("added", Sort.DESCENDING).forEach {
            historyAddresses.add(PlaceAddressItem(it.placeId, it.address, ""))
        }
        realm.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.white)
        setContentView(R.layout.activity_search_destinations)

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, the first level above
        // LOLLIPOP_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        initToolbar()
        initRecycler()
        // The history must be loaded before doSearch("") so that the first screen shows it instead
        // of the empty placeholder.
        populateHistoryAddresses()
        updateUserLocation()
        doSearch("")

        (application as App).trackEvent("DestinationsSearch", "open")
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item != null){
            // Going back counts as a cancel, so the caller receives no extras.
            if(item.itemId == android.R.id.home){
                KeyboardUtils.hideKeyboard(this)
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun updateUserLocation() {
        if(hasLocationPerm()){
            val client = LocationServices.getFusedLocationProviderClient(this)
            // The callback is asynchronous and may deliver null when there is no cached fix, in
            // which case userLocation keeps its old value.
            client.lastLocation.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    userLocation = LatLng(location.latitude, location.longitude)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The subscription is re-added on every onStart. On return to the activity, the
        // BehaviorSubject replays the last phrase, so typing "riga", leaving and coming back runs
        // the "riga" search again after 200 ms.
        disposable.add(phraseBehavior
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{
                    doSearch(it)
                })

    }

    override fun onStop() {
        super.onStop()
        // clear() disposes the phrase stream, any in-flight search and any place lookup, but
        // leaves the composite usable for the next onStart.
        disposable.clear()
    }

    private fun searchPlaces(text: String?) {
        text ?: return

        // onErrorReturn sits downstream of map, so a failed request or mapping shows an empty list
        // instead of ending with an error.
        disposable.add(getPlacesObservable(text)
                .map({ toBaseAdapterItems(it, text)} )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(EmptyListOnError)
                .subscribe {
                    adapter.setItems(it)
                }.also { search = it })

    }

    /**
     * This lookup is not stored in search, so typing does not cancel it; only onStop does.
     */
    private fun findPlace(placeId: String) {
        disposable.add(getPlaceObservable(placeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(EmptyPlaceOnError)
                .subscribe { onPlaceResult(it, placeId) })
    }

    private object EmptyPlaceOnError : Function<Throwable, GetPlaceResponse> {
        override fun apply(throwable: Throwable) = GetPlaceResponse()
    }

    private object EmptyListOnError : Function<Throwable, List<BaseAdapterItem>> {
        override fun apply(throwable: Throwable) = mutableListOf<BaseAdapterItem>()
    }

    /**
     * Nothing runs until subscription; the use case callback then emits one response or an error
     * into obs.
     */
    private fun getPlaceObservable(placeId: String) = Observable.create {
        obs: ObservableEmitter<GetPlaceResponse> ->
        val params = GetPlace.RequestValues(placesApiKey, placeId)
        useCaseHandler.execute(getPlaceUseCase, params, PlaceResponseCallback(obs))
    }

    private fun getPlacesObservable(input: String) = Observable.create {
            obs : ObservableEmitter<GetPlacesResponse> ->
        val params = GetPlaces.RequestValues(input, placesApiKey, loginManager.token, userLocation, KM_400_IN_METERS)
        useCaseHandler.execute(getPlacesUseCase, params, PlacesResponseCallback(obs))
    }

    private inner class ItemClickListener : BaseItemClickListener {
        override fun onItemClick(itemId: String) {
            findPlace(itemId)
        }
    }

    private fun doSearch(text: String?) {
        // A newer phrase cancels the search still in flight, so its late reply can't replace what
        // this one shows.
        search?.let { disposable.remove(it) }
        // Whitespace-only text such as "  " counts as blank and shows the history.
        if(text.isNullOrBlank()){
            if(historyAddresses.isNotEmpty()){
                adapter.setItems(historyAddresses)
            }else{
                // A single placeholder row is shown when nothing has been picked before.
                adapter.setItems(listOf<BaseAdapterItem>(NoDataItem("", R.drawable.img_maintenance_empty)))
            }

            tvTitle.text = getString(R.string.destination_search_previous)
        }else{
            tvTitle.text = getString(R.string.destination_search_select)
            searchPlaces(text)
        }
    }

    private val itemClick = ItemClickListener()
    private val adapter by lazy { BaseItemAdapter(this, itemClick) }

    private val disposable = CompositeDisposable()
    /**
     * Only the latest places search, null before the first one.
     */
    private var search: Disposable? = null
    /**
     * Holds the latest phrase so that each new subscriber starts with it.
     */
    private val phraseBehavior = BehaviorSubject.create<String>()

    private val placesService by lazy { placesRetrofit.create(PlaceService::class.java) }
    private val getPlacesUseCase by lazy { GetPlaces(placesService) }
    private val getPlaceUseCase by lazy { GetPlace(placesService) }

    private val placesApiKey by lazy { getString(R.string.google_cloud_key)  }
    /**
     * The factory object is the lazy initializer. Lazy's default synchronized mode builds a single
     * Retrofit, even though the first access happens on an io thread in getPlacesObservable.
     */
    private val placesRetrofit by lazy(PlacesRetrofitFactory)
    private val useCaseHandler = UseCaseHandler.getInstance()

    object PlacesRetrofitFactory : () -> Retrofit {
        override fun invoke(): Retrofit {
            val gson = GsonBuilder()
                    .registerTypeAdapter(String::class.java, StringTypeAdapter())
                    .create()
            val clientBuilder = OkHttpClient.Builder()
            clientBuilder.addInterceptor(RequestInterceptor)
            // Connect, read and write share the one timeout from ApiConfig.
            clientBuilder.connectTimeout(ApiConfig.getTimeoutSeconds(), TimeUnit.SECONDS)
            clientBuilder.readTimeout(ApiConfig.getTimeoutSeconds(), TimeUnit.SECONDS)
            clientBuilder.writeTimeout(ApiConfig.getTimeoutSeconds(), TimeUnit.SECONDS)


            return Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(ApiConfig.getPlacesBaseUrl())
                    .client(clientBuilder.build())
                    .build()
        }
    }

    // Passes each request on as an unchanged copy
    private object RequestInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            return chain.proceed(original.newBuilder().build())
        }
    }

    private inner class PlaceResponseCallback(private val obs: ObservableEmitter<GetPlaceResponse>) : UseCase.UseCaseCallback<ApiResponse<GetPlaceResponse>> {
        override fun onSuccess(response: ApiResponse<GetPlaceResponse>) {
            obs.onNext(response.data)
            obs.onComplete()
        }

        override fun onError(e: Throwable?) {
            // RxJava 2 rejects a null error, so a missing cause is replaced by a bare Throwable.
            obs.onError(e ?: Throwable())
        }
    }

    private inner class PlacesResponseCallback(private val obs: ObservableEmitter<GetPlacesResponse>) : UseCase.UseCaseCallback<ApiResponse<GetPlacesResponse>> {
        override fun onSuccess(response: ApiResponse<GetPlacesResponse>) {
            obs.onNext(response.data)
            obs.onComplete()
        }

        override fun onError(e: Throwable?) {
            // Same substitution as in PlaceResponseCallback, since onError cannot take null.
            obs.onError(e ?: Throwable())
        }
    }

    private fun onPlaceResult(response: GetPlaceResponse?, placeId: String) {
        response ?: return
        // Any other status, including the default response from EmptyPlaceOnError, leaves the
        // screen open with no result.
        if(response.status != "OK") return

        KeyboardUtils.hideKeyboard(this)

        // A missing address becomes "" and missing coordinates become 0.0, so the caller always
        // receives all three extras.
        val address = response.result?.formatted_address ?: ""
        val lat = response.result?.geometry?.location?.lat ?: 0.0
        val lng = response.result?.geometry?.location?.lng ?: 0.0

        val data = Intent()
        data.putExtra(EXTRA_ADDRESS, address)
        data.putExtra(EXTRA_LAT, lat)
        data.putExtra(EXTRA_LNG, lng)

        // The address is stored before finishing so that it appears in the history the next time
        // this screen opens.
        storeAddress(placeId, address)

        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun storeAddress(placeId: String, address: String) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // copyToRealmOrUpdate overwrites a row that has the same primary key instead of adding a
        // duplicate, and the fresh added value sorts it first in populateHistoryAddresses.
        realm.copyToRealmOrUpdate(StoredAddress().apply {
            this.placeId = placeId
            this.address = address
            this.added = System.currentTimeMillis()
        })
        realm.commitTransaction()
        realm.close()
    }

    private fun toBaseAdapterItems(response: GetPlacesResponse, phrase: String): List<BaseAdapterItem> {
        val items: MutableList<BaseAdapterItem> = mutableListOf()

        // A non-"OK" status gives an empty list, which replaces the current rows.
        if(response.status != "OK") return items

        response.predictions?.forEach {
            // Missing ids and descriptions become "", and the phrase is passed along with each
            // item.
            items.add(PlaceAddressItem(it.place_id ?: "", it.description ?: "", phrase))
        }

        return items
    }
}
