/*
 * Backs the screen that creates or edits a reservation. It seeds start and end calendars and a
 * destination list from existingData, builds the ordered list of screen items, and keeps their
 * data in step through shared Rx subjects handed to those items. Date changes are debounced and
 * re-query vehicles, while destination or home changes re-query the route. Each request runs
 * through useCaseHandler inside Observable.create, toggles loadingState around the call and, on
 * failure, reports to apiErrorHandler and continues with an empty fallback. The view calls
 * loadUserListing to get the item list; later vehicle results replace only the vehicles item, and
 * onCleared disposes every subscription.
 */
package com.lanmenia.app.ui.reservations_create.domain.viewmodel

import android.arch.lifecycle.ViewModel
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.DriverData
import com.lanmenia.app.ui.reservations_create.domain.usecase.RouteUseCase
import com.lanmenia.app.ui.reservations_create.domain.usecase.UserListingUseCase
import com.lanmenia.app.ui.reservations_create.domain.usecase.VehiclesUseCase
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DatesChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DestinationsChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DriversChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.TitleChildController
import com.lanmenia.app.ui.reservations_create.domain.model.DatesReservationsListItem
import com.lanmenia.app.ui.reservations_create.domain.model.DeleteButtonReservationListItem
import com.lanmenia.app.ui.reservations_create.domain.model.DestinationsReservationsListItem
import com.lanmenia.app.ui.reservations_create.domain.model.DriversReservationListItem
import com.lanmenia.app.ui.reservations_create.domain.model.MapChildRouteInfo
import com.lanmenia.app.ui.reservations_create.domain.model.MapReservationsListItem
import com.lanmenia.app.ui.reservations_create.domain.model.ReservationListItem
import com.lanmenia.app.ui.reservations_create.domain.model.ReservationRouteResponse
import com.lanmenia.app.ui.reservations_create.domain.model.ReservationsVehicleResponse
import com.lanmenia.app.ui.reservations_create.domain.model.SaveButtonReservationListItem
import com.lanmenia.app.ui.reservations_create.domain.model.SelectedAddress
import com.lanmenia.app.ui.reservations_create.domain.model.TitleReservationsListItem
import com.lanmenia.app.ui.reservations_create.domain.model.UserData
import com.lanmenia.app.ui.reservations_create.domain.model.UserListingResponse
import com.lanmenia.app.ui.reservations_create.domain.model.VehiclesReservationListItem
import com.lanmenia.app.ui.search_destinations.DestinationsSearchActivity
import com.lanmenia.app.utils.NumberUtils
import logging.log.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * existingData holds string values keyed by the child controllers' keys and by "id" and
 * "reservation_unit_id"; each reader falls back to a default when a key is absent.
 */
class CreateReservationViewModel(
  val reservationService: ReservationService,
  val userService: UserService,
  val loginManager: LoginManager,
  val existingData: LinkedHashMap<String, String>,
  val apiErrorHandler: ApiErrorHandler) : ViewModel() {

  /**
   * Stored inside the request callback, so populateChildren can use it even when vehicles return
   * before the item list exists.
   */
  private var vehiclesResponse:ReservationsVehicleResponse? = null
  /**
   * Once set, loadUserListing replays this value instead of calling the service again.
   */
  private var userListing:UserListingResponse? = null
  /**
   * A BehaviorSubject, so a view that subscribes late still gets the latest list; populateVehicles
   * reads its current value to swap one item.
   */
  private val childrenList = BehaviorSubject.create<MutableList<ReservationListItem>>()
  private val datesObservable = PublishSubject.create<Boolean>()
  /**
   * The first value of the pair is used as the home id for route requests, and -1 stops the
   * request; shared with the save, map and vehicles items.
   */
  private val homeObservable = BehaviorSubject.create<Pair<Int,LatLng>>()
  /**
   * addDestination appends to the held list and re-emits that same instance, so every holder of an
   * earlier emission also sees later additions.
   */
  private val addressObservable = BehaviorSubject.create<MutableList<SelectedAddress>>()
  /**
   * Both an empty destination list and a failed route request emit MapChildRouteInfo("",true,"",0)
   * here.
   */
  private val routeObservable = BehaviorSubject.create<MapChildRouteInfo>()
  private val saveObservable = PublishSubject.create<Boolean>()
  private val deleteObservable = PublishSubject.create<Boolean>()
  private val loadingState = BehaviorSubject.create<Boolean>()
  /**
   * Both calendars start at construction time and are handed by reference to the dates item;
   * initDates overwrites them from existingData.
   */
  private val startCalendar = Calendar.getInstance(loginManager.timeZone)
  private val endCalendar = Calendar.getInstance(loginManager.timeZone)

  private val disposable = CompositeDisposable()
  /**
   * Both formats use the user's time zone, as the calendars do.
   */
  private val apiDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = loginManager.timeZone }
  private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = loginManager.timeZone }


  /**
   * A missing key leaves the value at 0, which keeps the calendar's current time. A missing end
   * becomes construction time plus 30 minutes, not start plus 30: at 10:00 with a stored start of
   * 14:00, the end is 10:30.
   */
  private fun initDates(){
    val startDate = existingData[DatesChildController.getFromKey()]?.let {
      apiDateFormat.parse(it).time
    } ?: 0L

    val endDate = existingData[DatesChildController.getToKey()]?.let {
      apiDateFormat.parse(it).time
    } ?: 0L

    if (startDate > 0){
      startCalendar.timeInMillis = startDate
    }

    if (endDate > 0){
      endCalendar.timeInMillis = endDate
    }else{
      endCalendar.add(Calendar.MINUTE, 30)
    }
  }


  /**
   * existingData holds a JSON array string whose objects carry address, lat and lng as strings;
   * each entry is appended in array order.
   */
  private fun initDestinations(){
    if (!existingData.containsKey(DestinationsChildController.tag)) return
    val json = existingData[DestinationsChildController.tag] ?: ""
    val array = JSONArray(json)
    for (index in 0 until array.length()){
      val destination = array.getJSONObject(index)
      val address = destination.getString("address")
      val lat = destination.getString("lat").let{NumberUtils.toDouble(it)}
      val lng = destination.getString("lng").let {NumberUtils.toDouble(it)}
      addDestination(address, lat, lng)
    }

  }

  // An existing reservation id means the screen edits instead of creating
  private val isEdit:Boolean
    get() = existingData["id"] != null

  /**
   * Order matters: data is seeded before subscribing. addressObservable replays the restored list
   * on subscribe, and onAddressesChanged returns because homeObservable has no value yet.
   */
  init {
    initDates()
    initDestinations()
    // Collapses date edits that come within 100 ms of each other into one vehicles request;
    // debounce delivers on a computation thread by default.
    disposable.add(datesObservable.debounce(100L, TimeUnit.MILLISECONDS).subscribe { onDatesChanged() })
    disposable.add(addressObservable.subscribe { onAddressesChanged(it) })
    disposable.add(homeObservable.subscribe { onHomeChanged() })
  }

  private fun onDatesChanged(){
    Logger.debug("on dates changed!")
    val start = dateFormat.format(startCalendar.time)
    val end = dateFormat.format(endCalendar.time)

    updateVehicles(start, end)
  }

  private fun onHomeChanged(){
    onAddressesChanged(addressObservable.value ?: arrayListOf())
  }

  fun childrenList(): Observable<MutableList<ReservationListItem>> = childrenList

  fun deleteObservable(): Observable<Boolean> = deleteObservable

  fun loadingState(): Observable<Boolean> = loadingState

  fun saveObservable(): Observable<Boolean> = saveObservable

  fun getReservationId():String? {
    return existingData["id"]
  }

  override fun onCleared() {
    super.onCleared()
    // Disposes every subscription held in the composite, including request chains still running.
    disposable.clear()
  }

  /**
   * Initialized after the init block, so it is still null while init runs; nothing reached from
   * init may start a request, which holds only because no date or home value exists yet.
   */
  private val useCaseHandler = UseCaseHandler.getInstance()
  /**
   * Cold: each subscription starts a new request, and success fills userListing before emitting.
   */
  private val userListingNetworkObservable = Observable.create<UserListingResponse> {
    obs ->
    val useCase = UserListingUseCase(userService)
    val params = UserListingUseCase.UserListingParams(loginManager.token,"")
    loadingState.onNext(true)
    useCaseHandler.execute(useCase,params, object:UseCase.UseCaseCallback<ApiResponse<UserListingResponse>>{
      override fun onSuccess(response: ApiResponse<UserListingResponse>) {
        loadingState.onNext(false)
        userListing = response.data
        obs.onNext(response.data)
        obs.onComplete()
      }

      override fun onError(e: Throwable?) {
        loadingState.onNext(false)
        obs.onError(e ?: Throwable())
      }
    })
  }

  /**
   * The response's data list, or an empty list, becomes screen items on the main thread. On
   * failure the items are still built, with no drivers.
   */
  fun loadUserListing(){
    val source = userListing?.let{ Observable.just(it)  } ?: userListingNetworkObservable

    disposable.add(source.subscribeOn(Schedulers.io())
        .map { it?.data ?: emptyList() }
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorReturn {
          apiErrorHandler.handleException(it)
          emptyList()
        }
        .subscribe { populateChildren(it) })
  }

  private fun updateVehicles(start:String? , end:String?){
    if (start == null || end == null) return

    // A failure is replaced by an empty ReservationsVehicleResponse, which still goes through
    // populateVehicles.
    disposable.add(createVehiclesObservable(start,end)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onErrorReturn {
          apiErrorHandler.handleException(it)
          ReservationsVehicleResponse()
        }
        .subscribe{
          populateVehicles(it)
        }
    )
  }

  /**
   * Each non-empty change starts its own request, and results reach routeObservable in arrival
   * order.
   */
  private fun onAddressesChanged(newAddresses:List<SelectedAddress>?){
    if (newAddresses != null && homeObservable.hasValue()){
      val (homeId) = homeObservable.value!!
      if (homeId == -1) return
      if(newAddresses.isEmpty()){
        routeObservable.onNext(MapChildRouteInfo("",true,"",0))
        return
      }

      disposable.add(createRouteObservable(newAddresses,homeId)
          .subscribeOn(Schedulers.io())
          .map { toMapChildRouteInfo(it) }
          .observeOn(AndroidSchedulers.mainThread())
          .onErrorReturn {
            apiErrorHandler.handleException(it)
            MapChildRouteInfo("",true,"",0)
          }
          .subscribe{
            routeObservable.onNext(it)
          }
      )
    }
  }

  /**
   * Screen order: top save button, title, drivers only when user settings exist, dates,
   * destinations, map, vehicles, bottom save button, and a delete button only when editing.
   */
  private fun populateChildren(userData: List<UserData>){
    val items = arrayListOf<ReservationListItem>()

    val drivers = userData.map { user ->
      DriverData().apply {
        uid = user.id?.toString() ?: ""
        name = "${user.name} ${user.surname}"
      }
    }

    items += SaveButtonReservationListItem(saveObservable, homeObservable, false, true)
    items += TitleReservationsListItem(existingData[TitleChildController.tag])

    if(loginManager.hasUserSettings()){
      val defaultDriver = loginManager.userSettings?.general?.id ?: ""
      items += DriversReservationListItem(drivers, defaultDriver, existingData[DriversChildController.tag])
    }
    
    items += DatesReservationsListItem(startCalendar, endCalendar, datesObservable, loginManager.timeZone, routeObservable)
    items += DestinationsReservationsListItem(addressObservable)
    items += MapReservationsListItem(homeObservable,addressObservable, routeObservable, getReservationId())
    // Empty unless vehicles returned before this list was built; populateVehicles swaps the item
    // later.
    val recommended = vehiclesResponse?.data?.recomended ?: emptyList()
    val other = vehiclesResponse?.data?.other ?: emptyList()
    // A missing or non-numeric reservation_unit_id gives -1.
    val selectedVehicleId = existingData["reservation_unit_id"]?.toIntOrNull() ?: -1
    items += VehiclesReservationListItem(recommended, other, selectedVehicleId, homeObservable)
    items += SaveButtonReservationListItem(saveObservable, homeObservable, !isEdit, false)

    if(isEdit){
      items += DeleteButtonReservationListItem(deleteObservable)
    }
    childrenList.onNext(items)
  }

 /**
  * Compares the window in milliseconds with the route duration. Example: 10:00 to 10:30 gives
  * 1,800,000; a duration of 1200.5 gives true and is passed on truncated to 1200. A missing
  * duration counts as 0.0.
  */
 private fun toMapChildRouteInfo(response: ReservationRouteResponse):MapChildRouteInfo {
   val diff = (endCalendar.timeInMillis - startCalendar.timeInMillis).toDouble()
   return MapChildRouteInfo(
       response.data?.polyline ?: "",
       diff > (response.data?.duration ?: 0.0),
       response.data?.distance ?: "",
       (response.data?.duration ?:  0.0).toInt())
  }

  /**
   * Destinations go as a JSON array string of lat and lng objects in list order, with the home id
   * as objectId; params are built now, and the request runs on each subscription.
   */
  private fun createRouteObservable(newAddresses: List<SelectedAddress>, objectId: Int): Observable<ReservationRouteResponse> {
    val array = JSONArray().apply {
      newAddresses.forEach {
        put(JSONObject().apply {
          put("lat", it.lat)
          put("lng", it.lng)
        })
      }
    }

    val params = RouteUseCase.RouteParams(loginManager.token, objectId, array.toString())
    val useCase = RouteUseCase(reservationService)

    return Observable.create<ReservationRouteResponse>{
      obs ->
      loadingState.onNext(true)
      useCaseHandler.execute(useCase,params, object: UseCase.UseCaseCallback<ApiResponse<ReservationRouteResponse>> {
        override fun onSuccess(response: ApiResponse<ReservationRouteResponse>) {
          loadingState.onNext(false)
          obs.onNext(response.data)
          obs.onComplete()
        }

        override fun onError(e: Throwable?) {
          loadingState.onNext(false)
          obs.onError(e ?: Throwable())
        }
      })
    }
  }

  /**
   * Emits the full list built by populateChildren with its vehicles item replaced. Before that list
   * exists nothing is emitted; populateChildren then reads the kept vehiclesResponse.
   */
  private fun populateVehicles(response: ReservationsVehicleResponse?) {
    if (response == null) return

    Logger.debug("adding vehicle id ${existingData["reservation_unit_id"]?.let { NumberUtils.toInt(it) } ?: -1}")

    val recommended = response.data?.recomended ?: emptyList()
    val other = response.data?.other ?: emptyList()
    val selectedVehicleId = existingData["reservation_unit_id"]?.toIntOrNull() ?: -1

    val list = childrenList.value?.map {
        if (it is VehiclesReservationListItem) VehiclesReservationListItem(recommended, other, selectedVehicleId, homeObservable) else it
    }?.toMutableList() ?: return

    childrenList.onNext(list)
  }

  private fun createVehiclesObservable(start:String, end:String): Observable<ReservationsVehicleResponse> {
    // Null when creating; sent with the window to the vehicles request.
    val reservationId = existingData["id"]
    val params = VehiclesUseCase.VehiclesParams(loginManager.token,start,end,reservationId)
    return Observable.create{
      obs ->
      val useCase = VehiclesUseCase(reservationService)
      loadingState.onNext(true)
      useCaseHandler.execute(useCase,params, object: UseCase.UseCaseCallback<ApiResponse<ReservationsVehicleResponse>>{
        override fun onSuccess(response: ApiResponse<ReservationsVehicleResponse>) {
          loadingState.onNext(false)
          vehiclesResponse = response.data
          obs.onNext(response.data)
          obs.onComplete()
        }

        override fun onError(e: Throwable?) {
          loadingState.onNext(false)
          obs.onError(e ?: Throwable())
        }

      })
    }
  }

  /**
   * A missing address becomes an empty string and missing coordinates become 0.0.
   */
  fun onDestinationAdded(data:Intent) {
    val address = data.getStringExtra(DestinationsSearchActivity.getExtraAddressKey()) ?: ""
    val lat = data.getDoubleExtra(DestinationsSearchActivity.getExtraLatKey(), 0.0)
    val lng = data.getDoubleExtra(DestinationsSearchActivity.getExtraLngKey(), 0.0)
    addDestination(address, lat, lng)
  }

  private fun addDestination(address:String,latitude:Double,longitude:Double){
    val new = SelectedAddress(address, latitude, longitude)

    val list = if (addressObservable.hasValue()){
      addressObservable.value!!
    }else{arrayListOf<SelectedAddress>()}

    list.add(new)
    // Re-emitting starts onAddressesChanged, so a route request follows once a home is set.
    addressObservable.onNext(list)
  }

}
