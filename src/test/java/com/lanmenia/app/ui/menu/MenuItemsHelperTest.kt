/*
 * Checks how MenuItemsHelper turns the stored Access into bar tab ids, More ids, the initial tab
 * and item counts. helperFor writes the access into the shared prefs before building the helper.
 * On null it skips the write, leaving the prefs as the new test application has them. The helper
 * reads the prefs when it is built and again on refreshTabs.
 */
package com.lanmenia.app.ui.menu

import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu.custom.MenuItemsHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuItemsHelperTest {

    private val prefs = ApplicationProvider.getApplicationContext<App>().getPrefs()

    private fun helperFor(access: Access?): MenuItemsHelper {
        if (access != null) prefs.updateAccess(access)
        return MenuItemsHelper(prefs)
    }

    @Test
    fun moreThanFiveSectionsPutTheRestUnderMore() {
        val helper = helperFor(
            Access(online = true, maintenance = true, behaviorAnalysis = true, messages = true,
                reports = Access.Reports(true), fuelSummary = Access.FuelSummary(true), booking = Access.Booking(true))
        )

        // Eight ids in all, more than the bar holds: the bar keeps the first four and adds 9, and
        // the other four go to More.
        assertEquals(listOf(0, 1, 2, 3, 9), helper.getTabIds())
        assertEquals(listOf(5, 6, 7, 8), helper.getMoreTabIds())
        assertEquals(0, helper.getInitialTabId())
    }

    @Test
    fun fiveOrFewerSectionsAllShowOnTheBar() {
        val helper = helperFor(Access(online = true, messages = true))

        // Ids 5 and 8 appear here although only online and messages are set. Four ids fit on the
        // bar, so the More list is empty.
        assertEquals(listOf(0, 3, 5, 8), helper.getTabIds())
        assertEquals(emptyList<Int>(), helper.getMoreTabIds())
    }

    @Test
    fun unknownAccessLeavesReportsAndSettings() {
        val helper = helperFor(null)

        assertEquals(listOf(5, 8), helper.getTabIds())
        // With only 5 and 8 on the bar, the initial tab is 5.
        assertEquals(5, helper.getInitialTabId())
    }

    @Test
    fun moreListsTheSectionsOffTheBarWithTheirCounts() {
        // Four sections plus 5 and 8 make six ids, one more than the bar's five, so 5 and 8 move
        // to More.
        val helper = helperFor(Access(online = true, maintenance = true, behaviorAnalysis = true, messages = true))
        helper.setCount(5, 3)

        assertEquals(listOf(5, 8), helper.getItems())
        // Id 5 gives its count 3 with a badge, while id 8 has no count set and gives 0 with no
        // badge.
        assertEquals(listOf(3 to true, 0 to false), helper.getItems().map { helper.getCount(it) to helper.getBadge(it) })
    }

    @Test
    fun refreshTabsFollowsChangedAccess() {
        val helper = helperFor(Access(online = true))
        prefs.updateAccess(Access(online = true, maintenance = true))
        // refreshTabs rereads the stored access. The helper was built when only online was set.
        helper.refreshTabs()

        assertEquals(listOf(0, 1, 5, 8), helper.getTabIds())
    }
}
