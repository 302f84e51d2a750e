/*
 * Tests FuelViewModel directly, with the default zone in New York and the locale Arabic-Egyptian.
 * loadedViewModel records every emitted list into lists and counts each true loading state in
 * fetches. It then refreshes once, waits for the first list and hands over empty car data. The
 * filter helper shifts the current range, replaces the criteria and waits for a second list,
 * dropping the older one so lists[0] always holds the newest. Comparing fetches before and after a
 * filter step shows whether it went back to the server.
 */
package com.lanmenia.app.ui.menu_fuel

import android.support.v7.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.menu_fuel.filter.model.FuelFilterCriteria
import com.lanmenia.app.ui.menu_fuel.list.items.FuelChangeItem
import com.lanmenia.app.ui.menu_fuel.viewmodel.FuelViewModel
import com.lanmenia.app.ui.search.list.items.NoDataItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class FuelViewModelTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val deviceZone = TimeZone.getDefault()
    private val deviceLocale = Locale.getDefault()
    /**
     * Every list the view model emits, in order; the filter helper trims it back to one entry
     * after each step.
     */
    private val lists = mutableListOf<List<BaseAdapterItem>>()
    /**
     * Each true loading emission is counted as one trip to the server.
     */
    private val fetches = AtomicInteger()
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    private val day = 24 * 3600 * 1000L

    @Before
    fun signIn() {
        // the device in another zone than the user's (Riga): the days are still the user's;
        // and writing Arabic digits: the period is still sent in Latin ones
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        TestServer.signIn("anna@example.com", "demo123")
    }

    @After
    fun restoreZone() {
        TimeZone.setDefault(deviceZone)
        Locale.setDefault(deviceLocale)
    }

    /** A view model as the fuel tab makes it, its first list loaded and the car data handed over. */
    private fun loadedViewModel(): FuelViewModel {
        val owner = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val errorHandler = ApiErrorHandler(owner, owner, object : BaseApiViewInterface {
            override fun closeActivity() {}
        })
        val viewModel = FuelViewModel(app.getPrefs(), app.getAppComponent().getRetrofit().create(CarService::class.java), app, errorHandler)
        viewModel.getListData().subscribe { lists.add(it) }
        viewModel.getLoadingState().subscribe { if (it) fetches.incrementAndGet() }
        viewModel.refresh()
        TestServer.waitUntil { lists.size == 1 }
        viewModel.setCarData(emptyList())
        return viewModel
    }

    private fun FuelViewModel.filter(startShift: Long, endShift: Long, type: Int) = getFilterCriteria().let {
        // The vehicle map is empty, so no vehicle is excluded and only the range and the type
        // decide what is kept.
        setFilterCriteria(FuelFilterCriteria(it.startMillis + startShift, it.endMillis + endShift, type, HashMap()))
        TestServer.waitUntil { lists.size == 2 }
        lists.removeAt(0)
    }

    @Test
    fun refetchesOnlyWhenTheDayRangeChanges() {
        val viewModel = loadedViewModel()
        assertEquals(5, lists[0].filterIsInstance<FuelChangeItem>().size)

        // another kind of change within the same days: the answer at hand is filtered again
        viewModel.filter(3600 * 1000L, 0, FuelFilterCriteria.getTypeRefill())
        assertEquals(3, lists[0].filterIsInstance<FuelChangeItem>().size)
        assertEquals(1, fetches.get())

        // two days more: fetched again, and the refill of three days ago joins
        viewModel.filter(-2 * day, 0, FuelFilterCriteria.getTypeRefill())
        assertEquals(4, lists[0].filterIsInstance<FuelChangeItem>().size)
        assertEquals(2, fetches.get())
    }

    @Test
    fun anEmptyPeriodShowsNoDataAndAFailedLoadTheErrorState() {
        val viewModel = loadedViewModel()

        // The range from ten to five days back holds no changes, so the list is a single
        // NoDataItem.
        viewModel.filter(-10 * day, -5 * day, FuelFilterCriteria.getTypeAll())
        assertEquals(listOf(NoDataItem::class.java), lists[0].map { it.javaClass })

        // With the mock server shut down the next fetch fails and yields a lone EmptyStateItem
        // instead; the start moves a day so the range differs and a fetch is really attempted.
        testServer.server.shutdown()
        viewModel.filter(day, 0, FuelFilterCriteria.getTypeAll())
        assertEquals(listOf(EmptyStateItem::class.java), lists[0].map { it.javaClass })
    }
}
