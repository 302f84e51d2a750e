/*
 * Exercises the live map's car group filter from the map button to the dialog and back. The test
 * waits until vehicles and groups are loaded into Realm, then opens the dialog from the intent the
 * map fired. It switches one group off, saves, and passes the dialog's result back to the map
 * against the same request. It then checks both the map's markers and the server's stored group
 * flag, which serverGroup reads from the test server's user record.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView
import com.lanmenia.app.TestServer
import com.lanmenia.app.TestServer.Companion.rows
import com.lanmenia.app.TestServer.Companion.titles
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.ui.car_group_dialog.CarGroupDialogActivity
import draugiemgroup.mapon.R
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The live map's group filter: the car group dialog and the vehicles the map then shows. */
@RunWith(RobolectricTestRunner::class)
class CarGroupDialogTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * single throws unless exactly one group has this id.
     */
    private fun serverGroup(id: String) =
        testServer.server.user("anna@example.com").getAsJsonArray("groups").map { it.asJsonObject }.single { it.get("id").asString == id }

    @Test
    fun savedGroupsFilterTheMapsVehicles() {
        val live = LiveMap(grouping = false)
        // The button is clicked only once the CarGroup table has rows, so the dialog has groups to
        // list.
        TestServer.waitUntil { live.titles().contains("EF-9012") && Realm.getDefaultInstance().where(CarGroup::class.java).findAll().isNotEmpty() }
        live.click(R.id.fabCarGroups)
        val request = shadowOf(live.activity).nextStartedActivityForResult
        // The dialog receives the map button's colour and icon as extras.
        assertEquals(live.app.getColor(R.color.white), request.intent.getIntExtra("EXTRA_FAB_COLOR", 0))
        assertEquals(R.drawable.ic_car_map_fab, request.intent.getIntExtra("EXTRA_FAB_ICON_RES_ID", 0))

        val dialog = Robolectric.buildActivity(CarGroupDialogActivity::class.java, request.intent).setup().get()
        val list = dialog.findViewById<RecyclerView>(R.id.rlRecycler)
        TestServer.waitUntil { titles(list) == listOf("Vans", "Trucks") }
        // cbCheck is checked while both groups are on and becomes unchecked once one is switched
        // off.
        assertTrue(dialog.findViewById<android.widget.CheckBox>(R.id.cbCheck).isChecked)
        // The subtitle lists the group's vehicle numbers joined by a comma and a space.
        assertEquals("AB-1234, CD-5678", rows(list)[0].findViewById<TextView>(R.id.tvSubtitle).text)
        rows(list)[1].findViewById<SwitchCompat>(R.id.swToggle).performClick()
        assertFalse(dialog.findViewById<android.widget.CheckBox>(R.id.cbCheck).isChecked)
        dialog.findViewById<View>(R.id.tvDialogSave).performClick()

        val result = shadowOf(dialog)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Keys are group ids mapped to their on state: group 1 stays on and group 2 is off.
        assertEquals(hashMapOf("1" to true, "2" to false), result.resultIntent.getSerializableExtra("groups_map"))
        // receiveResult is given the original request intent so that the map's result handler
        // receives it.
        shadowOf(live.activity).receiveResult(request.intent, result.resultCode, result.resultIntent)

        // EF-9012 is not in the first group, so switching the second group off hides it while the
        // first group's two vehicles stay.
        TestServer.waitUntil { "EF-9012" !in live.titles() && live.titles().containsAll(listOf("AB-1234", "CD-5678")) }
        assertEquals(View.VISIBLE, live.activity.findViewById<View>(R.id.locationIndicator).visibility)
        // The change is also saved on the server, polled until group 2 reads as disabled.
        TestServer.waitUntil { !serverGroup("2").get("enabled").asBoolean }
    }
}
