/*
 * Loads one car's maintenance details, turns them into list items and a map marker, and lets the
 * user attach a camera photo or gallery image that is uploaded for that car. start() fetches the
 * data, keeps it in responseRaw and pushes it into apiObserver. From there one chain builds
 * carData, and another, combined with mapObserver, calls populateMap once both the data and a
 * loaded map exist. The view reads carData(), loading() and image(), whose BehaviorSubjects replay
 * their latest value to a new subscriber. For attachments, permission checks may detour through
 * onPermissionsResult, and onActivityResult routes results to rescaling and sendFile, whose
 * returned src replaces the image.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.viewmodel

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.ViewModel
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.fuel.list.adapter.items.HeaderItem
import com.lanmenia.app.ui.maintenance_detail.fragments.car.ViewInterface
import com.lanmenia.app.ui.maintenance_detail.fragments.car.content.items.CarTopItem
import com.lanmenia.app.ui.maintenance_detail.fragments.car.content.items.TitleValueItem
import com.lanmenia.app.ui.maintenance_detail.fragments.car.content.usecase.GetCarDataUseCase
import com.lanmenia.app.ui.maintenance_detail.fragments.car.content.usecase.SendFileUseCase
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.CarTopData
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.Location
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.MaintenanceDetailCarResponse
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.SendFileResponse
import com.lanmenia.app.utils.CarIconMapper
import com.lanmenia.app.utils.MarkerIconGenerator
import com.lanmenia.app.utils.NumberUtils
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * carId is sent both with the data request and with every upload. viewInterface does all
 * Android-side work: permissions, starting activities, content queries, the photo directory, file
 * URIs and multipart parts.
 */
class CarViewModel(
    private val maintenanceService: MaintenanceService,
    private val loginManager: LoginManager,
    private val carId: String,
    private val markerIconGenerator: MarkerIconGenerator,
    private val viewInterface: ViewInterface,
    private val apiErrorHandler: ApiErrorHandler
) : ViewModel() {

    /**
     * Both init chains subscribe to this subject, so one emission drives both the list and the
     * map.
     */
    private val apiObserver = BehaviorSubject.create<MaintenanceDetailCarResponse>()
    /**
     * Emits a placeholder once the map has finished loading; only the arrival of a value matters,
     * not its content.
     */
    private val mapObserver = BehaviorSubject.create<Any>()
    /**
     * Besides feeding the list, having a value here is what start() treats as already loaded.
     */
    private val carData = BehaviorSubject.create<List<BaseAdapterItem>>()
    private val loadingState = BehaviorSubject.create<Boolean>()
    /**
     * First set from the car response, with an empty string when it has no image; later replaced
     * by each upload's returned src.
     */
    private val imageUrl = BehaviorSubject.create<String>()
    private var googleMap: GoogleMap? = null

    /**
     * Read by populateMap and onMapClicked; null until the first successful load, so both do
     * nothing before then.
     */
    private var responseRaw: MaintenanceDetailCarResponse? = null

    private val disposable = CompositeDisposable()
    private val useCaseHandler = UseCaseHandler.getInstance()
    /**
     * The file handed to the camera app as its output; storePhotoAttachment reads it back when the
     * camera result arrives.
     */
    private var photoFile: File? = null

    init {
        // The mapping runs on an io scheduler thread, and carData.onNext is called from that
        // thread too, so carData emits off the main thread.
        disposable.add(
            apiObserver.observeOn(Schedulers.io())
                .map(Function<MaintenanceDetailCarResponse, List<BaseAdapterItem>> { response ->
                    toBaseAdapterItems(response)
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<BaseAdapterItem>> { carData.onNext(it) })
        )

        // The map is populated once both the car data and the map itself are available
        disposable.add(
            Observable.combineLatest(apiObserver, mapObserver, BiFunction<Any, Any, Boolean> { _, _ -> true })
                .subscribe(Consumer<Boolean> {
                    // combineLatest fires on every later emission from either subject as well, so
                    // each new response or map-loaded signal calls populateMap again and adds one
                    // more marker.
                    populateMap()
                })
        )
    }

    /**
     * The two permission codes are public and are the values onPermissionsResult matches; the
     * activity codes are private and are matched in onActivityResult.
     */
    companion object {
        const val PERMISSIONS_REQUEST_ADD_IMAGE = 103
        const val PERMISSIONS_REQUEST_TAKE_PHOTO = 102
        private const val ACTION_TAKE_PHOTO_REQUEST_CODE = 1001
        private const val ACTION_CHOOSE_IMAGE_REQUEST_CODE = 1002
        /**
         * Longest side, in pixels, that rescaleFile lets through unchanged.
         */
        private const val MAX_IMAGE_SIZE = 2048
    }

    /**
     * Skips the request once carData holds a list. After a failed load carData stays empty, so a
     * later start() tries again; a second call while a request is still running sends another
     * request.
     */
    fun start() {
        if (carData.hasValue()) {
            return
        }
        // Both callbacks reset this to false, so the spinner is cleared whether the request
        // succeeds or fails.
        loadingState.onNext(true)
        useCaseHandler.execute(GetCarDataUseCase(maintenanceService), GetCarDataUseCase.Params(loginManager.getToken(), carId, loginManager.getLanguage()),
            object : UseCase.UseCaseCallback<ApiResponse<MaintenanceDetailCarResponse>> {
                override fun onSuccess(response: ApiResponse<MaintenanceDetailCarResponse>) {
                    responseRaw = response.getData()
                    loadingState.onNext(false)
                    // image() emits once per successful load, with an empty string when the
                    // response carries no image value.
                    imageUrl.onNext(response.getData().getData()?.getImage()?.getValue() ?: "")
                    // Only a non-null payload reaches apiObserver; otherwise the list and the map
                    // stay empty.
                    responseRaw?.let {
                        apiObserver.onNext(it)
                    }

                }

                // An error only clears the loading state; nothing is shown to the user, and no
                // list is produced.
                override fun onError(e: Throwable) {
                    loadingState.onNext(false)
                }
            })

    }

    /**
     * Disposes the two init subscriptions; callbacks from the use case handler are not tracked by
     * this CompositeDisposable.
     */
    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }

    /**
     * Exposed as Observable so callers can subscribe but not push values.
     */
    fun carData(): Observable<List<BaseAdapterItem>> = carData
    fun loading(): Observable<Boolean> = loadingState
    fun image(): Observable<String> = imageUrl


    /**
     * The map is stored as soon as it is ready, but mapObserver fires only from the map-loaded
     * callback, so populateMap waits for that callback.
     */
    fun mapCallback(): OnMapReadyCallback {
        return OnMapReadyCallback { map ->
            this.googleMap = map
            googleMap?.setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback { mapObserver.onNext(Any()) })
        }
    }

    /**
     * Does nothing until a response with a location has arrived; a missing car number is passed as
     * an empty string.
     */
    fun onMapClicked() {
        val number = responseRaw?.getData()?.car?.getNumber() ?: ""
        responseRaw?.getData()?.getLocation()?.let { location ->
            viewInterface.showCarLocation(CarLocationData(carId, number, location, CarIconMapper.getIconResource(responseRaw?.getData()?.getLocation()?.getIcon())))
        }
    }

    private fun populateMap() {
        responseRaw?.getData()?.let {
            val lat = it.getLocation()?.getLat()
            val lng = it.getLocation()?.getLng()
            if (lat != null && lng != null) {
                val latLng = LatLng(NumberUtils.toDouble(lat), NumberUtils.toDouble(lng))
                val number = it.car?.getNumber() ?: ""
                it.getLocation()?.let { location ->
                    val carIconRes = CarIconMapper.getIconResource(it.getLocation()?.getIcon())
                    googleMap?.addMarker(MarkerOptions().apply {
                        position(latLng)
                        icon(markerIconGenerator.createLocationMarkerIcon(number, location, carIconRes))
                    })
                }
                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8f))
            }
        }
    }

    /**
     * When permissions are missing, this only requests them; onPermissionsResult calls it again
     * once they are granted.
     */
    fun onTakePicture() {
        if (checkTakePhotoPermissions()) {
            dispatchTakePictureIntent()
        }
    }

    /**
     * The picker is started only when viewInterface.resolveActivity finds a handler; otherwise the
     * call does nothing.
     */
    fun onChooseImage() {
        if (checkAddImagePermissions()) {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/bmp|image/gif|image/jpeg|image/pjpeg|image/png|image/tiff|image/x-tiff"
            }
            if (viewInterface.resolveActivity(intent) != null) {
                viewInterface.startActivityForResult(intent, ACTION_CHOOSE_IMAGE_REQUEST_CODE)
            }
        }
    }

    /**
     * Request codes other than the two permission codes are ignored. A grant retries the same
     * action, which checks permissions again before continuing.
     */
    fun onPermissionsResult(requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_TAKE_PHOTO -> {
                if (permissionsGranted(grantResults)) {
                    onTakePicture()
                } else {
                    viewInterface.showError(R.string.error_camera_no_permission)
                }
            }
            PERMISSIONS_REQUEST_ADD_IMAGE -> {
                if (permissionsGranted(grantResults)) {
                    onChooseImage()
                } else {
                    viewInterface.showError(R.string.error_image_add_no_permission)
                }
            }
        }
    }

    /**
     * An empty array counts as granted, because all() is true on no elements. The retried action
     * then checks permissions again and asks for them a second time.
     */
    private fun permissionsGranted(grantResults: IntArray): Boolean {
        return grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Cancelled results and unknown request codes are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                ACTION_TAKE_PHOTO_REQUEST_CODE -> {
                    storePhotoAttachment()
                }
                ACTION_CHOOSE_IMAGE_REQUEST_CODE -> {
                    storeImageAttachment(intent)
                }
            }
        }
    }

    /**
     * Builds the top card. Each field is null when the response lacks it, and the time zone comes
     * from loginManager rather than from the response.
     */
    private fun createFirstItem(response: MaintenanceDetailCarResponse): BaseAdapterItem {
        val carTopData = CarTopData()
        carTopData.address = response.getData()?.getLocation()?.getAddress()
        carTopData.carNumber = response.getData()?.getCar()?.getNumber()
        carTopData.state = response.getData()?.getLocation()?.getState()?.getValue()
        carTopData.stateChange = response.getData()?.getLocation()?.getState()?.getLastChecked()
        carTopData.tz = loginManager.getTimeZone()
        carTopData.lat = response.getData()?.getLocation()?.getLat()
        carTopData.lng = response.getData()?.getLocation()?.getLng()
        // Number and make/model joined by a space, e.g. "AB1234 Ford Focus"; a missing one is left out.
        carTopData.title = listOfNotNull(response.getData()?.getCar()?.getNumber(), response.getData()?.getCar()?.getMakeModel()).joinToString(" ")
        // Each pair is a translated label and the car's value, e.g. the driver label with the
        // driver value; the fuel pair follows the same pattern.
        carTopData.driverData = Pair(response.getData()?.translations?.getDriver(), response.getData()?.car?.getDriver())
        carTopData.fuelData = Pair(response.getData()?.translations?.getCurrentFuel(),response.getData()?.car?.getCurrentFuel())
        return CarTopItem(carTopData)
    }

    /**
     * Adds one row per spec, in fixed order, only when the value is present and not blank. Year is
     * not blank-checked because it is turned into text. A car with no specs yields an empty list,
     * and then no header is inserted either.
     */
    private fun createTitleValueItems(carResponse: MaintenanceDetailCarResponse): List<BaseAdapterItem> {
        val items = mutableListOf<BaseAdapterItem>()
        carResponse.data?.car?.mileage?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.mileage))
            }
        }
        carResponse.data?.car?.engineHours?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.engineHours))
            }
        }

        carResponse.data?.car?.makeModel?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.makeModel))
            }
        }
        carResponse.data?.car?.year?.let {
            items.add(TitleValueItem(it.toString(), carResponse.data?.translations?.year))
        }
        carResponse.data?.car?.power?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.power))
            }
        }
        carResponse.data?.car?.cubicCapacity?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.cubicCapacity))
            }
        }
        carResponse.data?.car?.weight?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.weight))
            }
        }
        carResponse.data?.car?.emissionClass?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.emissionClass))
            }
        }
        carResponse.data?.car?.co2Emissions?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.co2Emissions))
            }
        }
        carResponse.data?.car?.vin?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.vin))
            }
        }
        carResponse.data?.car?.regCertNo?.let {
            if (it.isNotBlank()) {
                items.add(TitleValueItem(it, carResponse.data?.translations?.regCertNo))
            }
        }

        if (items.isNotEmpty()) {
            items.add(0, HeaderItem(R.string.maintenance_car_specs))
        }
        return items
    }

    /**
     * Carries what showCarLocation needs: car id, number, the location object and an icon resource
     * that may be null.
     */
    class CarLocationData(
        val id: String,
        val nr: String,
        val locationObj: Location,
        val iconRes: Int?
    ) : Serializable

    /**
     * The top card always comes first, followed by the optional spec header and rows.
     */
    fun toBaseAdapterItems(data: MaintenanceDetailCarResponse): List<BaseAdapterItem> {
        val items = mutableListOf<BaseAdapterItem>()
        items.add(createFirstItem(data))
        items.addAll(createTitleValueItems(data))
        return items
    }

    /**
     * Below Android M, runtime permissions are not requested and this returns true. Otherwise,
     * when viewInterface reports the permissions missing, it requests all of them under
     * requestCode and returns false. The caller must then wait for onPermissionsResult.
     */
    private fun checkPermissions(permissions: List<String>, requestCode: Int): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !viewInterface.hasPermissions(permissions)) {
            viewInterface.requestPermissions(permissions.toTypedArray(), requestCode)
            false
        } else {
            true
        }
    }

    /**
     * Taking a photo needs both storage write and camera access; picking an image needs storage
     * write only.
     */
    private fun checkTakePhotoPermissions(): Boolean {
        val permissions = mutableListOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        return checkPermissions(permissions, PERMISSIONS_REQUEST_TAKE_PHOTO)
    }

    private fun checkAddImagePermissions(): Boolean {
        return checkPermissions(mutableListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_ADD_IMAGE)
    }

    /**
     * createTempFile adds a generated part between prefix and suffix, so two photos taken in the
     * same second still get distinct files.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        return File.createTempFile(imageFileName, ".jpg", viewInterface.photoDirectory())
    }

    /**
     * If no camera app can handle the intent, or the file cannot be created, the method returns
     * without launching anything.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (viewInterface.resolveActivity(takePictureIntent) == null) {
            return
        }

        val photoFile = try {
            createImageFile()
        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }

        if (photoFile != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(photoFile))
            // Stored before launching, because the camera result only signals success and
            // storePhotoAttachment needs this file to find the photo.
            this.photoFile = photoFile
            if (viewInterface.resolveActivity(takePictureIntent) != null) {
                viewInterface.startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO_REQUEST_CODE)
            }
        }
    }

    /**
     * Resolves the picked content URI to a file path through the MediaStore DATA column. A null
     * path shows error_file_on_cloud, and a path whose file does not exist is dropped silently.
     * The upload uses the rescaled file but the original content URI.
     */
    private fun storeImageAttachment(data: Intent?) {
        data?.run {
            val selectedImage = getData()
            val filePathColumn = arrayOf<String>(MediaStore.Images.Media.DATA)
            val cursor: Cursor? = viewInterface.query(selectedImage, filePathColumn, null, null, null)
            cursor?.run {
                moveToFirst()
                val columnIndex = getColumnIndex(filePathColumn[0])
                val filePath = getString(columnIndex)
                close()
                filePath?.let { path ->
                    val file = File(path)
                    if (file.exists()) {
                        sendFile(rescaleFile(file), selectedImage)
                    }
                } ?: run {
                    viewInterface.showError(R.string.error_file_on_cloud)
                }
            }
        }
    }

    /**
     * Scales the longer side down to MAX_IMAGE_SIZE and keeps the aspect ratio. For example,
     * 4000x3000 gives a ratio of about 1.333, so the result is 2048x1536. A portrait 3000x4000
     * gives a ratio of 0.75, so the result is 1536x2048. A square 3000x3000 takes the else branch
     * and becomes 2048x2048.
     */
    private fun rescaleFile(file: File): File {
        val filePath = file.absolutePath
        // An image the decoder cannot read (a TIFF, say) is sent unchanged, as are images with
        // neither side above the limit.
        val imageBitmap = BitmapFactory.decodeFile(filePath) ?: return file
        val width = imageBitmap.width
        val height = imageBitmap.height

        if ((width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE).not()) {
            return file
        }

        val ratioBitmap = width.toFloat() / height.toFloat()

        var finalWidth = MAX_IMAGE_SIZE
        var finalHeight = MAX_IMAGE_SIZE

        if (ratioBitmap > 1) {
            finalWidth = MAX_IMAGE_SIZE
            finalHeight = (MAX_IMAGE_SIZE / ratioBitmap).toInt()
        } else {
            finalHeight = MAX_IMAGE_SIZE
            finalWidth = (MAX_IMAGE_SIZE * ratioBitmap).toInt()
        }
        val scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, finalWidth, finalHeight, true)
        // The scaled copy goes to a new temp file, and the original file is left untouched.
        val tempFile = File.createTempFile("maintenance_scaled", ".jpg", viewInterface.photoDirectory())
        val stream = ByteArrayOutputStream()
        // JPEG at quality 100, whatever the source format was.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val byteArray = stream.toByteArray()
        val outputStream: FileOutputStream
        try {
            outputStream = FileOutputStream(tempFile)
            outputStream.write(byteArray)
            outputStream.flush()
            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            // If writing fails, the unscaled original is returned, so the upload still goes ahead.
            return file
        }
        return tempFile
    }

    /**
     * Passes no URI, so sendFile derives one from the file it is given, which may be the rescaled
     * copy.
     */
    private fun storePhotoAttachment() {
        photoFile?.let { sendFile(rescaleFile(it), null) }
    }

    /**
     * Uploads as a multipart part named "file". If createPart returns null, nothing is sent. On
     * success only a non-blank src replaces the shown image, and failures go to apiErrorHandler.
     */
    private fun sendFile(file: File, uri: Uri?) {
        viewInterface.createPart("file", uri ?: getFileUri(file), file)?.let { part ->
            useCaseHandler.execute(
                SendFileUseCase(maintenanceService),
                SendFileUseCase.Params(loginManager.getToken(), carId, part),
                object : UseCase.UseCaseCallback<ApiResponse<SendFileResponse>> {
                    override fun onSuccess(response: ApiResponse<SendFileResponse>) {

                        response.getData().src?.run {
                            if (isNotBlank()) {
                                imageUrl.onNext(this)
                            }

                        }
                    }

                    override fun onError(e: Throwable) {
                        apiErrorHandler.handleException(e)
                    }
                })
        }
    }

    /**
     * File URIs are built by viewInterface, since this ViewModel holds no Context.
     */
    private fun getFileUri(file: File): Uri = viewInterface.getUriForFile(file)
}
