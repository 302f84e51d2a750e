/*
 * Checks the ordering and search rules of the repairs and services lists by running their view
 * models against the test server and reading the rows they emit. Each test signs in before the
 * Retrofit service is built, so every view model works on the signed-in account. The shows helper
 * subscribes to a list stream and waits for the expected labels. It always disposes the
 * subscription before asserting, so no subscription outlives a check.
 */
package com.lanmenia.app.ui.maintenance

import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.ui.maintenance.fragments.repairs.RepairsViewViewModelInterface
import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.viewmodel.RepairsViewModel
import com.lanmenia.app.ui.maintenance.fragments.services.ServicesContract
import com.lanmenia.app.ui.maintenance.fragments.services.viewmodel.ServicesViewModel
import com.lanmenia.app.ui.maintenance.list.MaintenanceRowItem
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaintenanceListRulesTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private lateinit var service: MaintenanceService

    @Before
    fun signIn() {
        TestServer.signIn("anna@example.com", "demo123")
        service = app.getAppComponent().getRetrofit().create(MaintenanceService::class.java)
    }

    /** Waits for the list to show these rows: a row's title, or the kind of a row without one. */
    private fun Observable<List<BaseAdapterItem>>.shows(vararg expected: String) {
        var shown = emptyList<String>()
        // Each emission replaces shown as a whole. Rows that are not MaintenanceRowItem fall back
        // to their class name, which is how HeaderItem and SpacerItem appear in the expected
        // lists.
        val subscription = subscribe { items -> shown = items.map { (it as? MaintenanceRowItem)?.title(app)?.toString() ?: it.javaClass.simpleName } }
        // runCatching swallows a failed wait, so the assertEquals below reports the last list seen
        // rather than a bare timeout.
        runCatching { TestServer.waitUntil { shown == expected.toList() } }
        subscription.dispose()
        assertEquals(expected.toList(), shown)
    }

    @Test
    fun repairsAreOldestFirstAndSearchedIgnoringCase() {
        val viewModel = RepairsViewModel(service, app.getPrefs(), null, object : RepairsViewViewModelInterface {})
        viewModel.start()
        viewModel.repairs().shows("Clutch repair", "Windscreen replacement", "Headlight bulb")

        viewModel.onSearch("WINDSCREEN")
        viewModel.repairs().shows("Windscreen replacement")
        viewModel.onSearch("brakes")
        // A search with no match still leaves the header row, so the list never comes out empty.
        viewModel.repairs().shows("HeaderItem")
    }

    @Test
    fun overdueServicesComeFirstAndSearchKeepsTheDoneOnes() {
        val marked = mutableListOf<Pair<String, Boolean>>()
        val viewModel = ServicesViewModel(service, app.getPrefs(), null, object : ServicesContract.View {
            override fun setDone(id: String, done: Boolean) {
                marked += id to done
            }

            override fun getDimen(dimen: Int) = 16
        })
        viewModel.start()
        // Rows before the spacer and header form one group and Annual inspection forms another.
        viewModel.services().shows("Oil change", "Brake check", "Tyre change", "SpacerItem", "HeaderItem", "Annual inspection")

        viewModel.onSearch("tyre")
        // Annual inspection stays after the tyre search although it does not contain the term, so
        // the rows below the header are not filtered by the search.
        viewModel.services().shows("Tyre change", "SpacerItem", "HeaderItem", "Annual inspection")

        viewModel.itemClicks.onItemClick("2")
        viewModel.itemClicks.onItemClick("4")
        // Clicks on ids 2 and 4 reach the view's setDone in click order, with false for the first
        // and true for the second.
        assertEquals(listOf("2" to false, "4" to true), marked)
    }
}
