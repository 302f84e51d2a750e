package com.lanmenia.app.ui.car_detail

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.TestServer
import com.lanmenia.app.adapter.RoutesAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.fresh.viewModels.CarRoutesViewModel
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.ui.car_detail.fragments.routes.CarDetailRoutesFragment
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_car_detail.*
import kotlinx.android.synthetic.main.fragment_car_detail_routes.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CarDetailRoutesTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private lateinit var activity: CarDetailActivity
    private lateinit var routes: CarDetailRoutesFragment
    private lateinit var map: GoogleMap

    @Before
    fun openRoutesOfTheDeliveryVan() {
        TestServer.signIn("anna@example.com", "demo123")
        val detail = UseCase.execute(app.getAppComponent().getRetrofit().create(CarService::class.java).getCars(app.getPrefs().getToken()))
            .data.units.first { it.id == "101" }
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        CarDetailActivity.start(caller, detail)
        activity = Robolectric.buildActivity(CarDetailActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        routes = activity.availableFragments[1].fragment as CarDetailRoutesFragment
        (routes.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
    }

    /** Picks the period in the day/time picker as the user does: a start day, an end day, OK. */
    private fun pickDays(fromDay: Int, toDay: Int) {
        routes.ivCalendar.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog()
        for ((field, day) in listOf(R.id.tvFromDate to fromDay, R.id.tvToDate to toDay)) {
            picker.findViewById<View>(field).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, Calendar.MAY, day) }
                .getButton(Dialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("$fromDay.05.2024", picker.findViewById<TextView>(R.id.tvFromDate).text)
        (picker as android.support.v7.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
    }

    private fun row(position: Int): View {
        val adapter = routes.rvInfoList.adapter as RoutesAdapter
        return adapter.createViewHolder(routes.rvInfoList, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
    }

    @Test
    fun pickedPeriodShowsItsRoutesOnTheMapAndByDayInTheList() {
        pickDays(13, 14)

        TestServer.waitUntil { map.polylines.size == 3 }
        assertEquals("13.05.2024 – 14.05.2024", routes.tvDateText.text)
        assertEquals(listOf(LatLng(56.9340, 24.1500), LatLng(56.9420, 24.2280)), map.markers.map { it.position })
        assertEquals(2, routes.rvInfoList.adapter!!.itemCount)
        assertEquals("Drives: 1, 3.2 km", row(0).findViewById<TextView>(R.id.tvRouteSummary).text)
        row(1).performClick()
        assertEquals(5, routes.rvInfoList.adapter!!.itemCount)
        assertEquals("Krasta iela 68, Riga → Ulbrokas iela 13, Riga", row(2).findViewById<TextView>(R.id.tvRouteTitle).text)
    }

    @Test
    fun previousAndNextLoadTheNeighbouringDays() {
        assertFalse(routes.ivArrowRight.isEnabled)
        val viewModel = ViewModelProviders.of(activity).get(CarRoutesViewModel::class.java)
        viewModel.tempFromCalendar = Calendar.getInstance().apply { set(2024, Calendar.MAY, 14, 0, 0, 0) }
        viewModel.tempToCalendar = Calendar.getInstance().apply { set(2024, Calendar.MAY, 14, 23, 59, 59) }
        viewModel.didSaveTimePeriod()
        TestServer.waitUntil { map.polylines.size == 2 }

        routes.ivArrowLeft.performClick()
        TestServer.waitUntil { map.polylines.size == 1 }
        assertEquals("13.05.2024", routes.tvDateText.text)
        assertTrue(routes.ivArrowRight.isEnabled)

        routes.ivArrowRight.performClick()
        TestServer.waitUntil { map.polylines.size == 2 }
        assertEquals("14.05.2024", routes.tvDateText.text)
    }

    @Test
    fun aStopInTheListOpensItsInfoWindowWhichSharesThePlace() {
        pickDays(14, 14)
        TestServer.waitUntil { map.markers.size == 1 }
        row(0).performClick()

        row(2).performClick()
        val stop = map.markers.single()
        assertEquals("Ulbrokas iela 13, Riga", map.infoWindowOf(stop).findViewById<TextView>(R.id.tvStopAddress).text)
        map.performInfoWindowClick(stop)

        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Delivery Van: geo:56.942,24.228?q=56.942,24.228", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun tapOnTheMapTogglesFullScreen() {
        map.performMapClick(LatLng(56.95, 24.1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, activity.llTop.visibility)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, routes.bottomBehaviour.state)

        map.performMapClick(LatLng(56.95, 24.1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.llTop.visibility)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, routes.bottomBehaviour.state)
    }
}
