package com.lanmenia.app.ui.menu_behaviour

import android.support.design.widget.TabLayout
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.database.model.DriverRealm
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import draugiemgroup.mapon.R
import io.realm.Realm
import org.robolectric.Robolectric

/** Signs Anna in, starts the menu, waits for the drivers and vehicles, and opens the behaviour tab. */
fun openBehaviourTab(): Pair<MenuFragmentActivity, MenuBehaviorFragment> {
    TestServer.signIn("anna@example.com", "demo123")
    val activity = Robolectric.buildActivity(MenuFragmentActivity::class.java).setup().get()
    TestServer.waitUntil {
        Realm.getDefaultInstance().where(DriverRealm::class.java).findAll().size == 8 && activity.carDataUpdater.value != null
    }
    val tabs = activity.findViewById<TabLayout>(ViewIds.menuTabs)
    (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == 2 }.select()
    TestServer.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.flContainer) is MenuBehaviorFragment }
    return activity to activity.supportFragmentManager.findFragmentById(R.id.flContainer) as MenuBehaviorFragment
}
