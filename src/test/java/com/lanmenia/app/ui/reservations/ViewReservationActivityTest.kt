/*
 * Tests the screen that shows one booking and the map screen for a booking. The first test passes
 * the booking as a map of strings in the data extra. It checks the texts, the markers and route on
 * the map, the map screen the map area opens, and the edit result that hands the same map back.
 * The second test opens the map screen by id, waits for the route the TestServer sends, and checks
 * that the screen stops observing its view model once stopped.
 */
package com.lanmenia.app.ui.reservations

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.reservations_map.ReservationMapActivity
import com.lanmenia.app.ui.reservations_map.viewholder.ReservationMapViewModel
import com.lanmenia.app.ui.reservations_view.ViewReservationActivity
import draugiemgroup.mapon.R
import io.reactivex.subjects.Subject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewReservationActivityTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * Returns the map only if getMapAsync has called back before it returns; otherwise reading the
     * lateinit map throws UninitializedPropertyAccessException.
     */
    private fun mapOf(activity: android.support.v4.app.FragmentActivity): GoogleMap {
        lateinit var map: GoogleMap
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        return map
    }

    @Test
    fun showsTheBookingAndOpensItsMapAndEdit() {
        TestServer.signIn("anna@example.com", "demo123")
        // The booking as a map of strings, with home coordinates, an encoded route and one
        // destination given as JSON.
        val data = hashMapOf("id" to "501", "comments" to "Deliveries to the port", "name" to "Anna Demo", "edit" to "true",
            "from" to "2030-05-14 09:00:00", "to" to "2030-05-14 12:30:00", "home_lat" to "56.9496", "home_lng" to "24.1052",
            "polyline" to "_p~iF~ps|U_ulLnnqC_mqNvxq`@",
            "destinations" to """[{"lat":56.9668,"lng":24.103,"address":"Eksporta iela 1, Riga"}]""")
        val intent = Intent(ApplicationProvider.getApplicationContext<App>(), ViewReservationActivity::class.java).putExtra("data", data)
        val activity = Robolectric.buildActivity(ViewReservationActivity::class.java, intent).setup().get()

        assertEquals("Deliveries to the port", activity.findViewById<TextView>(R.id.tvTitle).text)
        // The from and to values are shown as day, month and 12-hour time.
        assertEquals("14. May 09:00 AM - 14. May 12:30 PM", activity.findViewById<TextView>(R.id.tvDates).text)
        assertEquals("Anna Demo", activity.findViewById<TextView>(R.id.tvDriver).text)
        assertEquals("Eksporta iela 1, Riga", activity.findViewById<TextView>(R.id.tvDestinations).text)
        val map = mapOf(activity)
        // Two markers, for the home coordinates and the one destination given.
        assertEquals(2, map.markers.size)
        // single() requires exactly one route line, and that line must have three points.
        assertEquals(3, map.polylines.single().points.size)

        // Tapping the map area opens the full map screen.
        activity.findViewById<android.view.View>(R.id.flMap).performClick()
        val mapIntent = shadowOf(activity).nextStartedActivity
        assertEquals(ReservationMapActivity::class.java.name, mapIntent.component!!.className)

        activity.findViewById<android.view.View>(R.id.bEdit).performClick()
        // Edit finishes with the action edit and the same data map, unchanged.
        assertEquals("edit", shadowOf(activity).resultIntent.action)
        assertEquals(data, shadowOf(activity).resultIntent.getSerializableExtra("data"))
    }

    @Test
    fun theBookingsMapShowsItsRouteHomeAndStops() {
        TestServer.signIn("anna@example.com", "demo123")
        // A plain activity serves as the caller that startWithId starts from.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReservationMapActivity.startWithId(caller, 501)
        val intent = shadowOf(caller).nextStartedActivity
        // The controller is kept so the lifecycle can be driven at the end.
        val screen = Robolectric.buildActivity(ReservationMapActivity::class.java, intent).setup()
        val activity = screen.get()
        val map = mapOf(activity)

        // The route arrives from the server later.
        TestServer.waitUntil { map.polylines.isNotEmpty() }
        assertEquals("Deliveries to the port", activity.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(2, map.markers.size)
        val route = map.polylines.single().points
        assertEquals(3, route.size)
        // The middle point sits at latitude 56.9668, and the next line requires the first and last
        // points to match, so the route returns to where it began.
        assertEquals(56.9668, route[1].latitude, 1e-5)
        assertEquals(route.first(), route.last())

        // Stopped, the screen no longer listens to its view model, which outlives it.
        screen.pause().stop()
        // Casting title() to Subject exposes hasObservers, and the cast itself fails if the stream
        // isn't a Subject.
        assertFalse((ViewModelProviders.of(activity)[ReservationMapViewModel::class.java].title() as Subject<*>).hasObservers())
    }
}
