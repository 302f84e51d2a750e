/*
 * Starts the event map for one point and title, then checks that it shows one marker there,
 * centres the camera on it at zoom 15 and uses the title in the action bar.
 */
package com.lanmenia.app.ui.event_map

import android.app.Activity
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventMapActivityTest {

    @Test
    fun showsTheTappedPlaceWithItsTitle() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The caller's shadow captures the intent that start builds, and the screen is created
        // from that intent.
        EventMapActivity.start(caller, 56.9496, 24.1052, "AB-1234", View(caller))

        val intent = shadowOf(caller).nextStartedActivity
        val activity = Robolectric.buildActivity(EventMapActivity::class.java, intent).setup().get()
        lateinit var map: GoogleMap
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }

        val marker = map.markers.single()
        assertEquals(LatLng(56.9496, 24.1052), marker.position)
        assertEquals("AB-1234", marker.title)
        assertEquals(LatLng(56.9496, 24.1052), map.cameraPosition.target)
        // The zoom the screen uses when it opens on an event.
        assertEquals(15f, map.cameraPosition.zoom)
        assertEquals("AB-1234", activity.supportActionBar?.title)
    }
}
