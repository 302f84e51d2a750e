/*
 * Tests the destination search screen against the TestServer. Text typed in the field fetches
 * matches, and tapping one finishes the screen with its address and coordinates in the result.
 * Picked addresses are kept in Realm and, with the field empty, listed newest first under the
 * previous-searches title. The last part checks that clearing the field while a search is still
 * unanswered leaves that history in place.
 */
package com.lanmenia.app.ui.reservations

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.lanmenia.app.TestServer
import com.lanmenia.app.database.model.StoredAddress
import com.lanmenia.app.ui.search_destinations.DestinationsSearchActivity
import draugiemgroup.mapon.R
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DestinationsSearchActivityTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * Lists the address text of each row that has a bound view holder. mapNotNull skips rows that
     * aren't laid out, so the list holds only what is on screen.
     */
    private fun RecyclerView.rows(): List<String> =
        (0 until adapter!!.itemCount).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.tvAddress)?.text?.toString() }

    /** Types the text, waits for the matches and picks the one with this address. */
    private fun pick(text: String, address: String): DestinationsSearchActivity {
        // A fresh screen for each pick.
        val activity = Robolectric.buildActivity(DestinationsSearchActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        activity.findViewById<EditText>(R.id.etSearchText).setText(text)
        // Matches arrive from the server later, so it waits until the address is listed.
        TestServer.waitUntil { recycler.rows().contains(address) }
        // The index in rows() equals the adapter position only while every row from the top is
        // laid out.
        recycler.findViewHolderForAdapterPosition(recycler.rows().indexOf(address))!!.itemView.performClick()
        // Picking a match finishes the screen with its result.
        TestServer.waitUntil { activity.isFinishing }
        return activity
    }

    @Test
    fun looksAddressesUpAndListsThePickedOnesNewestFirst() {
        TestServer.signIn("anna@example.com", "demo123")
        // Empties the stored addresses so the history starts from nothing.
        Realm.getDefaultInstance().apply { beginTransaction(); delete(StoredAddress::class.java); commitTransaction() }

        val first = pick("brivibas", "Brivibas iela 2, Jelgava")
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        val result = shadowOf(first).resultIntent
        assertEquals("Brivibas iela 2, Jelgava", result.getStringExtra(DestinationsSearchActivity.getExtraAddressKey()))
        assertEquals(56.6511, result.getDoubleExtra(DestinationsSearchActivity.getExtraLatKey(), 0.0), 1e-6)
        assertEquals(23.7210, result.getDoubleExtra(DestinationsSearchActivity.getExtraLngKey(), 0.0), 1e-6)
        // Picked second, so it must come first in the history.
        pick("airport", "Airport, Marupe")

        val history = Robolectric.buildActivity(DestinationsSearchActivity::class.java).setup().get()
        // Lets the history load before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Airport, Marupe", "Brivibas iela 2, Jelgava"), history.findViewById<RecyclerView>(R.id.recycler).rows())
        assertEquals(history.getString(R.string.destination_search_previous), history.findViewById<TextView>(R.id.tvTitle).text)

        // A search still unanswered when the field is cleared doesn't replace the history with its reply.
        val field = history.findViewById<EditText>(R.id.etSearchText)
        // The block holds the server object's monitor while a search is typed and the field is
        // cleared. Meanwhile the title switches to the select text for the search, then back to
        // the previous text.
        synchronized(testServer.server) {
            field.setText("brivibas")
            TestServer.waitUntil { history.findViewById<TextView>(R.id.tvTitle).text == history.getString(R.string.destination_search_select) }
            field.setText("")
            TestServer.waitUntil { history.findViewById<TextView>(R.id.tvTitle).text == history.getString(R.string.destination_search_previous) }
        }
        // Once the monitor is released, a second's sleep and a looper idle give any late search
        // reply time to arrive and be handled before the history is checked again.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Airport, Marupe", "Brivibas iela 2, Jelgava"), history.findViewById<RecyclerView>(R.id.recycler).rows())
    }
}
