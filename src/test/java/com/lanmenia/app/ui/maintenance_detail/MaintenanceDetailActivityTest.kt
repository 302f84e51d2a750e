/*
 * Drives a vehicle's maintenance detail screen end to end under Robolectric against the test
 * server. The screen is set tall so the lists lay out more rows, because the row helpers only read
 * laid-out children. openVan signs in, fires the start intent from a bare caller, rebuilds the
 * activity from that intent and stores it in activity for page and carView. Each photo test chains
 * steps in order: installApp registers a handler for the pick or capture action, the Gallery
 * provider serves picked files, and addPhotoFrom taps the empty photo and chooses a source. A
 * faked activity result follows, then openShownPhoto or a direct server fetch confirms the upload.
 */
package com.lanmenia.app.ui.maintenance_detail

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.dialogs.PhotoSourceDialog
import com.lanmenia.app.ui.event_map.EventMapActivity
import com.lanmenia.app.ui.image.ImageActivity
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.maintenance.rows
import com.lanmenia.app.ui.maintenance.rowsWithValue
import com.lanmenia.app.ui.maintenance.valueOf
import com.lanmenia.app.ui.maintenance_detail.fragments.car.MDetailCarFragment
import com.lanmenia.app.ui.maintenance_detail.fragments.documents.MDetailDocumentsFragment
import com.lanmenia.app.ui.maintenance_detail.fragments.repairs.MDetailRepairsFragment
import com.lanmenia.app.ui.maintenance_detail.fragments.service.MDetailServiceFragment
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MaintenanceDetailActivityTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MaintenanceDetailActivity

    /** Opens the maintenance detail of a vehicle (the van unless told) as the fleet list does. */
    private fun openVan(id: String = "101", title: String = "AB-1234 Delivery Van"): MaintenanceDetailActivity {
        TestServer.signIn("anna@example.com", "demo123")
        // The bare Activity only serves as the caller: start fires its intent there, and
        // nextStartedActivity hands that intent to the build below, so the extras come from the
        // real start path.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        MaintenanceDetailActivity.start(caller, id, title)
        // setup runs the activity through create, start and resume, so the page fragments exist
        // before the helpers look for them.
        activity = Robolectric.buildActivity(MaintenanceDetailActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        return activity
    }

    /**
     * Returns the first attached fragment of type T. It throws NoSuchElementException if that page
     * has not been created yet.
     */
    private inline fun <reified T : Fragment> page(): T = activity.supportFragmentManager.fragments.first { it is T } as T

    /**
     * view!! fails if the car page has no view yet, so this is only called after openVan.
     */
    private fun carView(): View = page<MDetailCarFragment>().view!!

    @Test
    fun showsTheVehicleCardAndItsServicesRepairsAndDocuments() {
        openVan()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Vehicle", "Services", "Repairs", "Documents"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("AB-1234 Delivery Van", activity.findViewById<TextView>(R.id.tvToolbarTitle).text)

        // The first two rows are the card title and a section header. The remaining rows are
        // checked in one go below.
        TestServer.waitUntil { carView().rows().take(2) == listOf("AB-1234 Ford Transit", "Specifications") }
        assertEquals(listOf("Mileage", "Make and model", "Year", "Power", "Engine size", "Weight", "Emission class", "VIN", "Registration certificate"),
            carView().rows().drop(2))
        // valueOf reads tvValue of the row titled Year, so it throws if that row is not laid out.
        assertEquals("2019", carView().valueOf("Year"))
        // lateinit: the assertions below pass only if getMapAsync delivered the map before they
        // run. Otherwise reading map throws UninitializedPropertyAccessException.
        lateinit var map: GoogleMap
        (page<MDetailCarFragment>().childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // single throws unless the map has exactly one marker.
        assertEquals(LatLng(56.9496, 24.1052), map.markers.single().position)
        assertEquals(8f, map.cameraPosition.zoom)

        // Clicking the view over the map starts EventMapActivity. Its title extra is the number
        // alone, not the full vehicle title given to openVan.
        carView().findViewById<View>(R.id.vMapClickable).performClick()
        val mapIntent = shadowOf(activity).nextStartedActivity
        assertEquals(EventMapActivity::class.java.name, mapIntent.component!!.className)
        assertEquals("AB-1234", mapIntent.getStringExtra("title"))

        // Each page loads on its own, so each one is polled rather than read once.
        TestServer.waitUntil { page<MDetailServiceFragment>().view!!.rows() == listOf("Oil change", "Tyre change") }
        TestServer.waitUntil { page<MDetailRepairsFragment>().view!!.rows() == listOf("Windscreen replacement", "Headlight bulb") }
        // rowsWithValue finds the rows whose right-hand value is Expired. Only Road tax matches,
        // while both documents are listed.
        TestServer.waitUntil { page<MDetailDocumentsFragment>().view!!.rowsWithValue("Expired") == listOf("Road tax") }
        assertEquals(listOf("Insurance policy", "Road tax"), page<MDetailDocumentsFragment>().view!!.rows())

        // The finish is checked right after with no wait, so storing a default Access while the
        // screen is open must finish it inside updateAccess.
        app.getPrefs().updateAccess(Access())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aVehicleWithoutMakeAndModelIsTitledByItsNumber() {
        openVan("103", "EF-9012 Manager Car")
        // For vehicle 103 the card's first row is just the number EF-9012, with no make-and-model
        // title.
        TestServer.waitUntil { carView().rows().firstOrNull() == "EF-9012" }
    }

    /** The phone's gallery: a picked photo is a content URI whose DATA column is the photo's path. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true

        /**
         * Every query returns one row whatever the projection. Its DATA column is the URI's path,
         * so a URI made of the authority plus a file path resolves back to that file.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(uri.path)) }

        /**
         * Always reports JPEG, even for the .tif file used in the undecodable-picture test.
         */
        override fun getType(uri: Uri) = "image/jpeg"

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** An app on the phone that handles the action (for images, with a type). */
    private fun installApp(action: String, type: String? = null) {
        // addActivityIfNotPresent means repeated calls within one test add the component only
        // once.
        val component = ComponentName("photos", "photos.App")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // CATEGORY_DEFAULT is needed for the filter to match implicit intents sent with
        // startActivity. A data type is added only when one is given, which is the gallery pick.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            type?.let { addDataType(it) }
        })
    }

    /**
     * Writes a black 64 by 48 RGB image as JPEG through ImageIO. The Boolean result, which says
     * whether a writer was found, is ignored.
     */
    private fun jpeg(out: OutputStream) = ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out)

    /** Taps the empty photo and picks a source in the dialog; gives the request that the source was started with. */
    private fun addPhotoFrom(source: Int): Intent {
        // The photo area is tapped only after the card has loaded some rows.
        TestServer.waitUntil { carView().rows().isNotEmpty() }
        carView().findViewById<View>(R.id.rlNoImageLayout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, source, 0)
        // receiveResult later matches this intent to the pending request, which routes the faked
        // result back to the screen.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Waits until the uploaded photo shows, taps it and gives the viewer's address of it. */
    private fun openShownPhoto(): String {
        // vImageClick becomes visible once a photo is displayed, and the tap below needs it.
        TestServer.waitUntil { carView().findViewById<View>(R.id.vImageClick).visibility == View.VISIBLE }
        carView().findViewById<View>(R.id.vImageClick).performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, viewer.component!!.className)
        // The viewer must receive a url extra. Callers only check that it contains the image path
        // for car 101.
        return viewer.getStringExtra("url")!!
    }

    @Test
    fun aPhotoFromTheGalleryIsUploadedAndOpensFullScreen() {
        openVan()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        installApp(Intent.ACTION_PICK, "image/*")
        // Registers Gallery under the authority gallery, so the content URIs built below reach its
        // query.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")

        val pick = addPhotoFrom(PhotoSourceDialog.galleryId())
        // A real JPEG in filesDir. Its absolute path becomes the URI path, which Gallery.query
        // returns as DATA.
        val picked = File(app.filesDir, "picked.jpg").apply { outputStream().use { jpeg(it) } }
        // RESULT_OK with the content URI as data is the shape a picker's answer takes.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery" + picked.path)))

        assertTrue(openShownPhoto().contains("maintenance/image?car_id=101"))
    }

    @Test
    fun aPictureTheDecoderCannotReadIsUploadedAsItIs() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)   // as on a device: no bitmap from unreadable data
        openVan()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        installApp(Intent.ACTION_PICK, "image/*")
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")

        val pick = addPhotoFrom(PhotoSourceDialog.galleryId())
        // writeText stores a short string. With invalid data disallowed, the decoder yields no
        // bitmap for it.
        val picked = File(app.filesDir, "picked.tif").apply { writeText("II*") }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery" + picked.path)))

        // The stored photo is fetched straight from the test server and compared with the written
        // text, so the upload must carry the file's bytes unchanged.
        val photo = okhttp3.Request.Builder().url(testServer.server.baseUrl() + "maintenance/image?car_id=101").build()
        // Each poll builds a new client and call, and use closes every response.
        TestServer.waitUntil { okhttp3.OkHttpClient().newCall(photo).execute().use { it.body()!!.string() } == "II*" }
    }

    @Test
    fun aPhotoTakenWithTheCameraIsUploaded() {
        openVan()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        installApp(MediaStore.ACTION_IMAGE_CAPTURE)

        val capture = addPhotoFrom(PhotoSourceDialog.cameraId())
        // The camera writes the photo where it is asked to: a file of the app's files folder.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output must be a file provider URI, and its last segment names the file written
        // next.
        assertEquals("draugiemgroup.mapon.provider", output.authority)
        // Only lastPathSegment is used, so the URI's last segment must equal the file's name in
        // filesDir.
        File(app.filesDir, output.lastPathSegment!!).outputStream().use { jpeg(it) }
        // The camera result carries no data intent, so the app must read the photo from the output
        // URI it chose.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)

        assertTrue(openShownPhoto().contains("maintenance/image?car_id=101"))
    }
}
