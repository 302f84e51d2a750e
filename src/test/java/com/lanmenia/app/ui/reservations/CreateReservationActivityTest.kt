/*
 * Tests the reservation form against the TestServer. Each test signs in, opens the form with a map
 * of string values in its extra, and waits for the vehicle radio buttons before acting. Saving
 * returns that same extra key's map in the result intent with the action save. Deleting returns
 * the action delete with the id. An end moved before the start is refused with a toast and set
 * back. Tests that change the default time zone rely on restoreZone running after each test.
 */
package com.lanmenia.app.ui.reservations

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.reservations_create.CreateReservationActivity
import draugiemgroup.mapon.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CreateReservationActivityTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * Read when JUnit builds this test's instance, before any test body changes the default zone,
     * so restoreZone puts back the zone the run started with.
     */
    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    /**
     * Kept so a test can recreate the same activity as a rotation would.
     */
    private lateinit var form: ActivityController<CreateReservationActivity>

    /** The form as the table opens it, once its vehicles have arrived. */
    private fun openForm(data: HashMap<String, String>): CreateReservationActivity {
        // Signs in before building the form, since the vehicles it waits for come from the server.
        TestServer.signIn("anna@example.com", "demo123")
        val intent = Intent(ApplicationProvider.getApplicationContext<App>(), CreateReservationActivity::class.java)
            .putExtra(CreateReservationActivity.extraDataKey, data)
        form = Robolectric.buildActivity(CreateReservationActivity::class.java, intent).setup()
        val activity = form.get()
        // Elvis binds tighter than the comparison. A missing group therefore counts as zero
        // children, and the wait lasts until at least one vehicle button is in it.
        TestServer.waitUntil { activity.findViewById<RadioGroup>(R.id.rgVehicles)?.childCount ?: 0 > 0 }
        return activity
    }

    /**
     * Finds the first vehicle button whose text begins with the plate; first throws
     * NoSuchElementException if there is none.
     */
    private fun CreateReservationActivity.vehicle(number: String): RadioButton {
        val group = findViewById<RadioGroup>(R.id.rgVehicles)
        return (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<RadioButton>().first { it.text.startsWith(number) }
    }

    /**
     * The unchecked cast assumes the result extra is the HashMap the form hands back.
     */
    @Suppress("UNCHECKED_CAST")
    private fun CreateReservationActivity.result(): HashMap<String, String> =
        shadowOf(this).resultIntent.getSerializableExtra(CreateReservationActivity.extraDataKey) as HashMap<String, String>

    @Test
    fun savingAFormWithAVehicleReturnsItsValuesInTheUsersZone() {
        // The device runs in UTC, yet the expected values below still read 18:00 and 19:00 as
        // given. The form keeps times in the user's zone, not the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val activity = openForm(hashMapOf("from" to "2030-05-14 18:00:00", "to" to "2030-05-14 18:59:59"))
        val save = activity.findViewById<Button>(R.id.bSave)
        // Save stays off until a vehicle is chosen.
        assertFalse(save.isEnabled)

        activity.findViewById<EditText>(R.id.etTitle).setText("Airport run")
        activity.vehicle("AB-1234").performClick()
        assertTrue(save.isEnabled)
        save.performClick()
        // Runs the work the click posted to the main looper before the result is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("save", shadowOf(activity).resultIntent.action)
        val values = activity.result()
        assertEquals("2030-05-14 18:00:00", values["from"])
        // The end given as 18:59:59 comes back as 19:00:00.
        assertEquals("2030-05-14 19:00:00", values["to"])
        assertEquals("Airport run", values["comments"])
        // 101 is the unit id behind the AB-1234 button picked above.
        assertEquals("101", values["reservation_unit_id"])
        assertEquals("1", values["driver_id"])
    }

    @Test
    fun editingPreselectsTheVehicleAndDeleteReturnsTheId() {
        // An id in the data opens the form for editing, as the title check below shows, and the
        // unit id preselects its vehicle.
        val activity = openForm(hashMapOf("id" to "501", "from" to "2030-05-14 09:00:00", "to" to "2030-05-14 12:30:00",
            "comments" to "Deliveries to the port", "reservation_unit_id" to "101"))

        assertEquals(activity.getString(R.string.reservation_create_title_edit), activity.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("Deliveries to the port", activity.findViewById<EditText>(R.id.etTitle).text.toString())
        assertTrue(activity.vehicle("AB-1234").isChecked)
        assertTrue(activity.findViewById<Button>(R.id.bSave).isEnabled)

        // Recreated, as on a rotation, the form shows all its parts again.
        form.recreate()
        val again = form.get()
        // The recreated instance loads its vehicles again, so it waits as openForm does.
        TestServer.waitUntil { again.findViewById<RadioGroup>(R.id.rgVehicles)?.childCount ?: 0 > 0 }
        assertEquals("Deliveries to the port", again.findViewById<EditText>(R.id.etTitle).text.toString())
        assertTrue(again.vehicle("AB-1234").isChecked)

        again.findViewById<Button>(R.id.bDelete).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("delete", shadowOf(again).resultIntent.action)
        // Delete hands back only the booking's id, as a string extra.
        assertEquals("501", shadowOf(again).resultIntent.getStringExtra("id"))
    }

    @Test
    fun anEndBeforeTheStartIsRefused() {
        val activity = openForm(hashMapOf("from" to "2030-05-14 18:00:00", "to" to "2030-05-14 19:00:00"))
        val end = activity.findViewById<Spinner>(R.id.sToDate)
        // Position of the selected 19:00 end.
        val nineteen = end.selectedItemPosition

        // Eight entries back is a time before the 18:00 start, which the form must refuse.
        end.setSelection(nineteen - 8)
        // The toast shows later, so the test waits for it.
        TestServer.waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(activity.getString(R.string.reservation_create_date_end_error), ShadowToast.getTextOfLatestToast())
        // After refusing, the spinner returns to 19:00 by itself.
        TestServer.waitUntil { end.selectedItemPosition == nineteen }
        activity.vehicle("AB-1234").performClick()
        activity.findViewById<Button>(R.id.bSave).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The saved end is still the one from before the refused change.
        assertEquals("2030-05-14 19:00:00", activity.result()["to"])
    }

    @Test
    fun anEndDayPickedBackOntoTheStartDayBeforeItsTimeIsRefused() {
        // The end lies on the next day at 17:00, an hour earlier in the day than the start.
        val activity = openForm(hashMapOf("from" to "2030-05-14 18:00:00", "to" to "2030-05-15 17:00:00"))
        activity.findViewById<View>(R.id.tvToDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months count from zero, so 4 is May. Picking the 14th would put the end at 14 May 17:00,
        // before the 18:00 start.
        picker.updateDate(2030, 4, 14)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(activity.getString(R.string.reservation_create_date_end_error), ShadowToast.getTextOfLatestToast())
        activity.vehicle("AB-1234").performClick()
        activity.findViewById<Button>(R.id.bSave).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The refused day leaves the end on the 15th.
        assertEquals("2030-05-15 17:00:00", activity.result()["to"])
    }
}
