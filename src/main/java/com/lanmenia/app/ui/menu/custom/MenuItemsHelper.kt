package com.lanmenia.app.ui.menu.custom

import android.support.v4.app.Fragment
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.feature.messaging.MessagingFragmentFactory
import com.lanmenia.app.modules.lists.view.ListFragmentFactory
import com.lanmenia.app.modules.maintenance.ActionFragmentFactory
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu_behaviour.MenuBehaviorFragment
import com.lanmenia.app.ui.menu_car_map.MapFragmentFactory
import com.lanmenia.app.ui.menu_fuel.FuelFragment
import com.lanmenia.app.ui.menu_more.MoreFragment
import com.lanmenia.app.ui.menu_settings.SettingsFragment
import com.lanmenia.app.ui.reservations.ReservationsFragment
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The menu's sections for the user's access. Ids: 0 map, 1 maintenance, 2 behaviour, 3 messages,
 * 4 routes (no section of its own: reports opens it), 5 reports, 6 fuel, 7 bookings, 8 settings,
 * 9 more. The bar shows up to five sections; with more, it shows the first four and "more", which
 * holds the rest.
 */
class MenuItemsHelper(private val prefs: LoginManager) {

    private var allowedIds = allowedIds(prefs.getAccessLiveData().value)
    private val counts = BehaviorSubject.createDefault(HashMap<Int, Int>())

    fun getInitialTabId(): Int = getTabIds().first()

    fun getTabIds(): List<Int> = if (allowedIds.size <= MAX_TABS) allowedIds else allowedIds.take(MAX_TABS - 1) + MORE

    fun getMoreTabIds(): List<Int> = if (allowedIds.size <= MAX_TABS) emptyList() else allowedIds.drop(MAX_TABS - 1)

    fun refreshTabs() {
        allowedIds = allowedIds(prefs.getAccessLiveData().value)
    }

    fun getTabTitle(id: Int): Int? = titles[id]

    fun getTabIcon(id: Int): Int? = icons[id]

    /** The sections More lists: those that are not on the bar. */
    fun getItems(): List<Int> = getMoreTabIds()

    fun getTitleFor(id: Int): Int? = titles[id]

    fun getIcon(id: Int): Int = icons[id] ?: 0

    fun getCount(id: Int): Int = counts.value?.get(id) ?: 0

    /** A section shows its count as a badge while it has any. */
    fun getBadge(id: Int): Boolean = getCount(id) > 0

    fun observeCounts(): Observable<HashMap<Int, Int>> = counts

    fun setCount(tabId: Int, count: Int) {
        counts.onNext(HashMap(counts.value).apply { put(tabId, count) })
    }

    companion object {
        private const val MAX_TABS = 5
        private const val MORE = 9

        private val titles = mapOf(
            0 to R.string.menu_map, 1 to R.string.menu_maintenance, 2 to R.string.menu_behaviour,
            3 to R.string.menu_messages, 5 to R.string.menu_reports,
            6 to R.string.menu_fuel, 7 to R.string.menu_bookings, 8 to R.string.menu_settings,
            9 to R.string.menu_more
        )
        private val icons = mapOf(
            0 to R.drawable.ic_menu_map, 1 to R.drawable.ic_menu_maintenance, 2 to R.drawable.ic_menu_behaviour,
            3 to R.drawable.ic_menu_messages, 5 to R.drawable.ic_menu_reports,
            6 to R.drawable.ic_menu_fuel, 7 to R.drawable.ic_menu_bookings, 8 to R.drawable.ic_menu_settings,
            9 to R.drawable.ic_menu_more
        )

        /** Sections 5 (reports) and 8 (settings) are always allowed; unknown access allows only those. */
        private fun allowedIds(access: Access?): List<Int> = listOfNotNull(
            0.takeIf { access?.online == true },
            1.takeIf { access?.maintenance == true },
            2.takeIf { access?.behaviorAnalysis == true },
            3.takeIf { access?.messages == true },
            5,
            6.takeIf { access?.fuelSummary?.summary == true },
            7.takeIf { access?.booking?.calendar == true },
            8
        )

        /** The section's screen, or null while that section is not part of the app. */
        fun createFragment(id: Int): Fragment? = when (id) {
            0 -> MapFragmentFactory.create()
            1 -> ActionFragmentFactory.create()
            2 -> MenuBehaviorFragment.newInstance()
            3 -> MessagingFragmentFactory.create()
            5 -> ListFragmentFactory.getReports()
            6 -> FuelFragment.newInstance()
            7 -> ReservationsFragment.newInstance()
            8 -> SettingsFragment.newInstance(null)
            9 -> MoreFragment.newInstance()
            else -> null
        }
    }
}
