/*
 * Drives the configured-alerts list and the add/edit alert wizard under Robolectric, then reads
 * the test server's stored alerts for the signed-in user to check what was saved. The helpers on
 * AddNotificationActivity always act on whichever wizard step fragment currently fills
 * flContainer. pick waits for a type title, clicks its row and flushes the queued fragment
 * transaction, so the next lookup lands on the new step. Every test signs in first, and the tests
 * that save also call startUpdaters before building the wizard.
 */
package com.lanmenia.app.ui.alerts

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.TestServer.Companion.rows
import com.lanmenia.app.TestServer.Companion.titles
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.add_notification.AddNotificationActivity
import com.lanmenia.app.ui.add_notification.notiftype.AlertTypesFragment
import com.lanmenia.app.ui.added_notifications.AddedNotificationsActivity
import com.lanmenia.app.ui.added_notifications.domain.model.List
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The configured alerts list and the add-alert wizard. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * A getter rather than a stored value, so every use asks ApplicationProvider for the
     * application again.
     */
    private val app: App get() = ApplicationProvider.getApplicationContext()

    /**
     * The alerts as the server holds them for this user, not as the UI shows them, so asserting on
     * them proves what was actually sent.
     */
    private fun alerts() = testServer.server.user("anna@example.com").getAsJsonArray("alerts").map { it.asJsonObject }

    /**
     * The view of the fragment now in flContainer; the two !! throw if no step is attached yet or
     * its view is not created.
     */
    private fun AddNotificationActivity.step() = supportFragmentManager.findFragmentById(R.id.flContainer)!!.view!!

    /**
     * Only type-choosing steps contain rvTypes; on a form step this lookup finds nothing.
     */
    private fun AddNotificationActivity.types() = step().findViewById<RecyclerView>(R.id.rvTypes)

    private fun AddNotificationActivity.pick(title: String) {
        // Types may arrive asynchronously, so wait for the title before indexing.
        TestServer.waitUntil { titles(types()).contains(title) }
        // rows and titles are read from the same list in the same order, so the title's index is
        // the row to click.
        rows(types())[titles(types()).indexOf(title)].performClick()
        // The lambda flushes the transaction the click queued and returns true at once, so step()
        // afterwards returns the next step's fragment.
        TestServer.waitUntil { supportFragmentManager.executePendingTransactions(); true }
    }

    private fun AddNotificationActivity.field(id: Int) = step().findViewById<EditText>(id)

    private fun AddNotificationActivity.save() = step().findViewById<Button>(R.id.bSaveAlert).performClick()

    /**
     * Anna has one alert, Speeding; tapping it passes that alert's id 1 to the wizard, and the add
     * button passes no notif_info at all.
     */
    @Test
    fun theListShowsTheAlertsAndOpensThemOrAnEmptyWizard() {
        TestServer.signIn("anna@example.com", "demo123")
        val activity = Robolectric.buildActivity(AddedNotificationsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        TestServer.waitUntil { titles(list) == listOf("Speeding") }
        assertEquals("Over 90 in town", rows(list)[0].findViewById<TextView>(R.id.tvSubtitle).text.toString())
        // The stored count of active alerts matches the one row the list shows.
        assertEquals(1, app.getPrefs().getActiveAlertsCount())

        rows(list)[0].performClick()
        // nextStartedActivity takes the intent off the queue, so the following check sees only the
        // add button's intent.
        assertEquals(1, shadowOf(activity).nextStartedActivity.getParcelableExtra<List>("notif_info")!!.id)
        activity.findViewById<View>(R.id.fabAdd).performClick()
        assertNull(shadowOf(activity).nextStartedActivity.getParcelableExtra<List>("notif_info"))
    }

    /**
     * Dan has no alerts, so the list ends on its empty-state view.
     */
    @Test
    fun withoutAlertsTheEmptyStateShows() {
        TestServer.signIn("dan@example.com", "drive456")
        val activity = Robolectric.buildActivity(AddedNotificationsActivity::class.java).setup().get()

        TestServer.waitUntil { activity.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
    }

    /** Each step left incomplete is refused with its message, and nothing is sent until all is filled. */
    @Test
    fun theWizardStepsBackRefusesEmptyStepsAndCreatesTheAlert() {
        TestServer.signIn("anna@example.com", "demo123")
        TestServer.startUpdaters()
        val activity = Robolectric.buildActivity(AddNotificationActivity::class.java).setup().get()
        // Driving leads to a second level of types; Speeding is picked there and then undone with
        // back.
        activity.pick("Driving")
        activity.pick("Speeding")
        activity.onBackPressed()
        activity.supportFragmentManager.executePendingTransactions()
        // Back returns to the type list instead of leaving the wizard.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.flContainer) is AlertTypesFragment)
        activity.pick("Idling")
        TestServer.waitUntil { activity.field(R.id.etDuration).visibility == View.VISIBLE }

        // Saves and expects the toast for the first still-missing piece, in the order name, field,
        // cars, email.
        fun refused(message: Int) {
            activity.save()
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        refused(R.string.alert_error_name)
        activity.field(R.id.etAlertName).setText("Idle at depot")
        refused(R.string.alert_error_field)
        activity.field(R.id.etDuration).setText("10")
        // The click turns the all-cars switch off, so a car now has to be ticked before saving is
        // accepted.
        activity.step().findViewById<SwitchCompat>(R.id.swAllCars).performClick()
        refused(R.string.alert_error_cars)
        (activity.step().findViewById<LinearLayout>(R.id.llCars).getChildAt(2) as CheckBox).performClick()
        activity.step().findViewById<SwitchCompat>(R.id.swEmail).isChecked = true
        // An empty recipient with e-mail turned on is the last refusal.
        activity.field(R.id.etEmailTo).setText("")
        refused(R.string.alert_error_email)
        // After four refusals the server still has only Anna's one seeded alert.
        assertEquals(1, alerts().size)
        activity.field(R.id.etEmailTo).setText("ops@example.com")
        activity.save()

        TestServer.waitUntil { activity.isFinishing }
        // The new alert is appended after the existing one, at index 1.
        val created = alerts()[1]
        assertEquals(listOf("idling", "Idle at depot", 10, "103"),
            listOf(created.get("type_id").asString, created.get("msg").asString, created.get("duration").asInt, created.getAsJsonArray("cars")[0].asString))
    }

    /**
     * Opening an existing alert fills the form and saving updates that alert instead of adding
     * another.
     */
    @Test
    fun theWizardChangesTheChosenAlert() {
        TestServer.signIn("anna@example.com", "demo123")
        TestServer.startUpdaters()
        val list = Robolectric.buildActivity(AddedNotificationsActivity::class.java).setup().get()
        TestServer.waitUntil { titles(list.findViewById(R.id.recycler)).isNotEmpty() }
        rows(list.findViewById(R.id.recycler))[0].performClick()
        // The wizard is built from the intent the list row started, so it carries that alert.
        val activity = Robolectric.buildActivity(AddNotificationActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // etSpeed showing means the Speeding form has been loaded from the alert.
        TestServer.waitUntil { activity.field(R.id.etSpeed).visibility == View.VISIBLE }
        assertEquals("Over 90 in town", activity.field(R.id.etAlertName).text.toString())

        activity.field(R.id.etSpeed).setText("110")
        activity.save()

        TestServer.waitUntil { activity.isFinishing }
        // Still one alert, now with speed 110, so the edit replaced the stored values.
        assertEquals(listOf("110"), alerts().map { it.get("speed").asString })
        assertFalse(alerts()[0].get("all_cars").asBoolean)
    }
}
