/*
 * Tests the reservations tab the menu makes for position 7, hosted in a bare AppCompatActivity and
 * backed by the TestServer. openOnTheFourteenthOfMay signs in, adds the fragment, waits for its
 * loader to go and moves it to 14 May 2030 through the title's date picker. Every test but the
 * last starts with it. The tests read the table through the fragment's view model and drive a
 * row's day view with touch events. They answer the screens it starts with receiveResult and
 * compare with the server's own bookings through a direct Retrofit call. The last test builds one
 * dates strip fragment alone.
 */
package com.lanmenia.app.ui.reservations

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evrencoskun.tableview.TableView
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.ui.menu.custom.MenuItemsHelper
import com.lanmenia.app.ui.reservations.domain.dialog.ReservationCarDialog
import com.lanmenia.app.ui.reservations.domain.model.TableData
import com.lanmenia.app.ui.reservations.domain.table.custom.ReservationsCellView
import com.lanmenia.app.ui.reservations.domain.viewmodel.ReservationsViewModel
import com.lanmenia.app.ui.reservations_create.CreateReservationActivity
import com.lanmenia.app.ui.reservations_view.ViewReservationActivity
import draugiemgroup.mapon.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ReservationsFragmentTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * Set by openOnTheFourteenthOfMay, or by the test itself, before anything reads them.
     */
    private lateinit var activity: AppCompatActivity
    private lateinit var fragment: Fragment

    /**
     * Each read looks up the fragment's view model and blocks the test thread until its table
     * observable gives a first item.
     */
    private val table: TableData get() = ViewModelProviders.of(fragment)[ReservationsViewModel::class.java].getTableDataObservable().blockingFirst()

    /** Tab 7 as the menu makes it, moved to 14 May 2030 with the title's date picker. */
    private fun openOnTheFourteenthOfMay() {
        TestServer.signIn("anna@example.com", "demo123")
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The menu's factory for tab 7; the !! fails the test if it returns null.
        fragment = MenuItemsHelper.createFragment(7)!!
        // commitNow attaches the fragment at once, so its view exists on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The fragment is usable once its full-screen loader is gone.
        TestServer.waitUntil { fragment.view!!.findViewById<View>(R.id.rlLoaderFull).visibility == View.GONE }
        fragment.view!!.findViewById<View>(R.id.tvReservationsTitle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Months count from zero, so 4 is May.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2030, 4, 14)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the first row's only cell holds bookings and its day view has a width, since
        // the touch helpers derive x from that width. cell(0) also draws the view.
        TestServer.waitUntil { table.cells.firstOrNull()?.single()?.data?.isNotEmpty() == true && cell(0).width > 0 }
    }

    /** Row's day, drawn as a frame would draw it. */
    private fun cell(row: Int): ReservationsCellView {
        // Each row of the cell recycler is itself a RecyclerView whose first child holds the day
        // view; the !! fails if the row isn't bound.
        val rows = fragment.view!!.findViewById<TableView>(R.id.tableView).cellRecyclerView
        val view = (rows.findViewHolderForAdapterPosition(row)!!.itemView as RecyclerView).getChildAt(0).findViewById<ReservationsCellView>(R.id.cellView)
        // A zero-width view is skipped because Bitmap.createBitmap rejects a zero size.
        if (view.width > 0) view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        return view
    }

    /**
     * All events of one gesture must share downTime. The y is fixed at 10 px, and the event time
     * is the current uptime.
     */
    private fun touch(view: View, action: Int, x: Float, downTime: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 10f, 0))

    /** x of a time of day in a row's day. */
    private fun x(view: View, hours: Double) = (view.width * hours / 24).toFloat()

    /**
     * Asks the server for the day's calendar directly, bypassing the fragment. It lists each
     * active vehicle's bookings as the vehicle id, a space and the booking's comments.
     */
    private fun serverTitles(): List<String> {
        val service = ApplicationProvider.getApplicationContext<App>().getAppComponent().getRetrofit().create(ReservationService::class.java)
        val token = ApplicationProvider.getApplicationContext<App>().getPrefs().token
        val calendar = UseCase.execute(service.calendar(token, "2030-05-14 00:00:00", "2030-05-14 23:59:59")).data!!.data!!
        return calendar.active!!.flatMap { car -> car.reservations!!.map { "${car.id} ${it.comments}" } }
    }

    /**
     * Captured per test instance, before the body changes the default zone.
     */
    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    @Test
    fun tabSevenShowsTheDaysVehiclesAndBookingsAndARowOpensItsVehicle() {
        // Anna's zone is Europe/Riga, east of the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        openOnTheFourteenthOfMay()
        val view = fragment.view!!

        // The title shows the month of the picked date.
        assertEquals("May", view.findViewById<TextView>(R.id.tvReservationsTitle).text)
        // Gathers the dates strip of each page the pager has created.
        val strips = view.findViewById<ViewPager>(R.id.viewpager).let { pager -> (0 until pager.childCount).map { pager.getChildAt(it).findViewById<RecyclerView>(R.id.datesRecycler) } }
        val highlighted = strips.flatMap { strip -> (0 until strip.childCount).map { strip.getChildAt(it) }.filter { it.isSelected } }
        // Across all strips exactly one day is highlighted, the picked 14th.
        assertEquals(listOf("14"), highlighted.map { it.findViewById<TextView>(R.id.tvDay).text.toString() })
        assertEquals(13, view.findViewById<ViewPager>(R.id.viewpager).adapter!!.count)
        // Rows come in the table's own order, which is not sorted by id.
        assertEquals(listOf("101", "102", "1", "103"), table.rowHeaders.map { it.id })
        // single() fails unless the van's row holds exactly one booking.
        val van = table.cells[0].single().data.single()
        // 9 * 3600 = 32400 and 12 * 3600 + 1800 = 45000, so the booking runs 09:00 to 12:30 of the
        // user's day while the device runs on UTC.
        assertEquals(9 * 3600, van.start)
        assertEquals(12 * 3600 + 1800, van.end)
        assertEquals("Deliveries to the port", van.title)
        val rowHeaders = view.findViewById<TableView>(R.id.tableView).rowHeaderRecyclerView
        assertEquals("AB-1234", rowHeaders.getChildAt(0).findViewById<TextView>(R.id.tvPlates).text)

        // A row header tap starts the vehicle dialog as an activity, and that intent is built here
        // to check its texts.
        rowHeaders.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val carIntent = shadowOf(activity).nextStartedActivity
        assertEquals(ReservationCarDialog::class.java.name, carIntent.component!!.className)
        val dialog = Robolectric.buildActivity(ReservationCarDialog::class.java, carIntent).setup().get()
        assertEquals("AB-1234", dialog.findViewById<TextView>(R.id.tvCarNumber).text)
        assertEquals("Delivery Van", dialog.findViewById<TextView>(R.id.tvCarLabel).text)

        // Today moves away from 14 May 2030, where the tests' bookings are, so every cell must
        // empty.
        view.findViewById<View>(R.id.tvToday).performClick()
        TestServer.waitUntil { table.cells.all { it.single().data.isEmpty() } }
        assertTrue(view.findViewById<TextView>(R.id.tvReservationsTitle).text != "May")
    }

    @Test
    fun aDragOnAFreeTimeCreatesTheBookingShownInTheTable() {
        openOnTheFourteenthOfMay()
        val van = cell(0)
        // One downTime serves the whole gesture.
        val down = SystemClock.uptimeMillis()
        touch(van, MotionEvent.ACTION_DOWN, x(van, 18.0), down)
        // Advancing the main looper past the long-press timeout while the finger is down makes the
        // press a long one before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        // Moved and lifted at 19:00, so the form is asked for 18:00 to 19:00 on the van's unit.
        touch(van, MotionEvent.ACTION_MOVE, x(van, 19.0), down)
        touch(van, MotionEvent.ACTION_UP, x(van, 19.0), down)

        val formIntent = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cell = formIntent.getSerializableExtra(CreateReservationActivity.extraDataKey) as HashMap<String, String>
        // The form's extra holds exactly the range and the unit.
        assertEquals(mapOf("from" to "2030-05-14 18:00:00", "to" to "2030-05-14 19:00:00", "reservation_unit_id" to "101"), cell)

        val form = Robolectric.buildActivity(CreateReservationActivity::class.java, formIntent).setup().get()
        // Save enables only once the form has its vehicle.
        TestServer.waitUntil { form.findViewById<View>(R.id.bSave)?.isEnabled == true }
        form.findViewById<TextView>(R.id.etTitle).text = "Airport run"
        form.findViewById<View>(R.id.bSave).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Hands the form's result back to the host activity as the reply to the form intent, as
        // returning from it would.
        shadowOf(activity).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).resultIntent)

        // The confirmation dialog shows the new booking's title before it is created.
        val confirm = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("Airport run", confirm.findViewById<TextView>(R.id.tvTitle).text)
        // Its map button starts an activity whose params extra carries the unit id.
        confirm.findViewById<View>(R.id.bViewMap).performClick()
        @Suppress("UNCHECKED_CAST")
        assertEquals("101", (shadowOf(activity).nextStartedActivity.getSerializableExtra("params") as HashMap<String, String>)["reservation_unit_id"])
        confirm.findViewById<View>(R.id.bCreate).performClick()
        // Creating adds the booking to the van's row, so the test waits for two bookings there.
        TestServer.waitUntil { table.cells[0].single().data.size == 2 }
        assertEquals(18 * 3600, table.cells[0].single().data.single { it.title == "Airport run" }.start)
        // sortedBy is stable and keys on the three-character id. The two 101 bookings keep the
        // server's order, and the 102 one comes last.
        assertEquals(listOf("101 Deliveries to the port", "101 Airport run", "102 Service visit"), serverTitles().sortedBy { it.take(3) })
    }

    @Test
    fun aTapOnABookingShowsItAndItsDeleteRemovesIt() {
        openOnTheFourteenthOfMay()
        val van = cell(0)
        val down = SystemClock.uptimeMillis()
        touch(van, MotionEvent.ACTION_DOWN, x(van, 10.0), down)
        // Down and up at 10:00 with no wait between them is a tap on the 09:00 to 12:30 booking.
        touch(van, MotionEvent.ACTION_UP, x(van, 10.0), down)
        shadowOf(Looper.getMainLooper()).idle()

        val viewIntent = shadowOf(activity).nextStartedActivity
        assertEquals(ViewReservationActivity::class.java.name, viewIntent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val data = viewIntent.getSerializableExtra("data") as HashMap<String, String>
        assertEquals("2030-05-14 09:00:00", data["from"])
        assertEquals("2030-05-14 12:30:00", data["to"])
        assertEquals("Deliveries to the port", data["comments"])
        assertEquals("101", data["reservation_unit_id"])
        // The booking is marked editable.
        assertEquals("true", data["edit"])

        // Replies to the view screen's intent as if that screen returned a delete carrying the
        // booking's data.
        shadowOf(activity).receiveResult(viewIntent, Activity.RESULT_OK, Intent("delete").putExtra("data", data))
        TestServer.waitUntil { table.cells[0].single().data.isEmpty() }
        // Only the other vehicle's booking is left on the server.
        assertEquals(listOf("102 Service visit"), serverTitles())
    }

    @Test
    fun aStripShowsItsSelectedDayLaterInTheShownMonth() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Noon of the given May day in the default zone.
        val may = { day: Int -> Calendar.getInstance().apply { set(2030, 4, day, 12, 0) }.timeInMillis }
        // The strip gets the 10th as its first argument and the 2nd as its second; only the 10th
        // must be highlighted.
        val strip = ReservationsDatesFragment.newInstance(may(10), may(2))
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, strip).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val days = strip.view!!.findViewById<RecyclerView>(R.id.datesRecycler).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
        assertEquals(listOf("10"), days.filter { it.isSelected }.map { it.findViewById<TextView>(R.id.tvDay).text.toString() })
    }
}
