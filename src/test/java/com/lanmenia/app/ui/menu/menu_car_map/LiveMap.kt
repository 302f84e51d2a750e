package com.lanmenia.app.ui.menu.menu_car_map

import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import draugiemgroup.mapon.R
import org.robolectric.Robolectric

/**
 * The live map as anna opens it, with icon grouping as asked: the menu's first tab, or the More
 * section's full-screen host (MenuHolderActivity, over a menu that has started the updaters).
 */
class LiveMap(grouping: Boolean, inHolder: Boolean = false) {
    val app: App = ApplicationProvider.getApplicationContext()
    val activity: BaseActivity
    lateinit var map: GoogleMap

    init {
        TestServer.signIn("anna@example.com", "demo123")
        app.getPrefs().setGroupingEnabled(grouping)
        activity = if (!inHolder) Robolectric.buildActivity(MenuFragmentActivity::class.java).setup().get() else {
            TestServer.startUpdaters()
            Robolectric.buildActivity(MenuHolderActivity::class.java, Intent(app, MenuHolderActivity::class.java).putExtra("id", 0)).setup().get()
        }
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<CarMapFragment>().single()
        (fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        TestServer.waitUntil { map.markers.isNotEmpty() }
    }

    /** The titles of the single markers: vehicle numbers and beacon names. */
    fun titles() = map.markers.mapNotNull { it.title }.toSet()

    fun marker(title: String): Marker = map.markers.single { it.title == title }

    fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** The one fragment of this type that the menu screen shows, once it shows it. */
    inline fun <reified T> shown(): T {
        TestServer.waitUntil { activity.supportFragmentManager.fragments.any { it is T } }
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }
}
