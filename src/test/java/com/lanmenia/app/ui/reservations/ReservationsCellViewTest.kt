/*
 * Tests the drag gestures of the reservations day cell without a host screen. day() gives a cell
 * one booking from 36000 to 43200 seconds, which is 10:00 to 12:00. It lays the cell out 960 px
 * wide so an hour is 40 px, draws it once, and sets a listener that records the range a finished
 * drag asks for. The tests drag from either side across the booking and require the range to stop
 * short of it, and they require a start inside it to be refused.
 */
package com.lanmenia.app.ui.reservations

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.ui.reservations.domain.table.custom.ReservationsCellView
import com.lanmenia.app.ui.reservations.domain.table.model.ReservationsCellViewConfig
import com.lanmenia.app.ui.reservations.domain.table.model.ReservationsCellViewData
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ReservationsCellViewTest {

    /**
     * The start and end, in seconds, of the last range a finished drag asked for; null until one
     * has.
     */
    private var requested: Pair<Long, Long>? = null

    /** A day 960 px wide with a booking from 10:00 to 12:00, drawn once. */
    private fun day(): ReservationsCellView {
        val view = ReservationsCellView(ApplicationProvider.getApplicationContext())
        view.setData(listOf(ReservationsCellViewData(1, ReservationsCellViewData.ReservationType.FUTURE, 36000, 43200, "", "")),
            ReservationsCellViewConfig(ReservationsCellViewConfig.ConfigMode.RESERVATIONS, 0, 0, "en", TimeZone.getTimeZone("UTC")))
        // 960 px across 24 hours is 40 px an hour, the scale the x values in the tests use.
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 960, 60)
        // The cell is drawn once into a throwaway bitmap before any gesture call is made on it.
        view.draw(Canvas(Bitmap.createBitmap(960, 60, Bitmap.Config.ARGB_8888)))
        view.setNewReservationListener(object : ReservationsCellView.ReservationCellViewListener {
            override fun onNewReservationRequested(start: Long, end: Long) {
                requested = start to end
            }

            override fun onPendingReservationStarted(top: Int, startX: Float, range: String) {}
            override fun onPendingCleared() {}
            override fun onReservationTapped(reservationId: Int) {}
        })
        return view
    }

    @Test
    fun draggedBookingsStopOutsideTheirNeighbours() {
        val view = day()
        view.startPendingReservation(320f, 0, 0f)   // 08:00, dragged right over the booking
        view.updatePendingReservation(520f, 0f)
        view.finishReservation()
        // The drag ends at 520 px, which is 13:00 and past the booking, yet the end must fall
        // before 36000 s.
        assertTrue("ends before 10:00: ${requested!!.second}", requested!!.second < 36000)

        view.startPendingReservation(560f, 0, 0f)   // 14:00, dragged left over the booking
        view.updatePendingReservation(360f, 0f)
        view.finishReservation()
        // Dragged from 14:00 at 560 px back to 360 px, which is 09:00, the start must still stay
        // after 43200 s.
        assertTrue("starts after 12:00: ${requested!!.first}", requested!!.first > 43200)
    }

    @Test
    fun aBookingCanNotBeStartedInsideAnother() {
        // 440 px is 11:00, inside the booking, so startPendingReservation must return false.
        assertTrue(!day().startPendingReservation(440f, 0, 0f))
    }
}
