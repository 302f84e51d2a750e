/*
 * Turns touches on a row's ReservationsCellView into booking actions. A GestureDetector sees every
 * event: a tap asks the view for a booking under the finger, and a long press asks it to start a
 * pending booking at that x. While a booking is pending, the touch listener feeds moves to the
 * view and ends the booking on up or cancel. The view calls back through
 * ReservationCellViewListener, and those calls are forwarded to Listener, with a new booking
 * turned into the keyed map the create form uses.
 */
package com.lanmenia.app.ui.reservations.domain.table.cell

import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lanmenia.app.ui.reservations.domain.table.custom.ReservationsCellView
import com.lanmenia.app.ui.reservations.domain.table.model.CellModel
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DatesChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.VehiclesChildController
import draugiemgroup.mapon.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One row's day in the table. A tap on a booking reports it; a long press on a free time starts a new booking that a
 * drag stretches and lifting the finger asks for, with the row's vehicle.
 */
class TableCellHandler(itemView: View, private val listener: Listener) : RecyclerView.ViewHolder(itemView),
    ReservationsCellView.ReservationCellViewListener {

    /** What the table's user does: asks for a booking (its dates and vehicle), taps one (its id), drags a time. */
    interface Listener {
        fun onCellClicked(cell: LinkedHashMap<String, String>)
        fun onCarClicked(carId: Int)
        fun onTimeChanged(rowId: Int, columnX: Float, dateName: String)
        fun onTimeHidden()
    }

    private val cellView = itemView.findViewById<ReservationsCellView>(R.id.cellView)
    /**
     * Set by bind; while it is null, a booking request is dropped.
     */
    private var cell: CellModel? = null
    /**
     * True from a long press the view accepted until the finger lifts or the gesture is cancelled.
     */
    private var pending = false

    private val gestures = GestureDetector(itemView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            cellView.checkTap(e.x)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // The view decides whether the press starts a booking; the row's top and sideways
            // offset let it place what it reports back.
            pending = cellView.startPendingReservation(e.x, rowTop(), scrollOffset())
            // Keeps the parent row from taking the drag as a sideways scroll while a booking is
            // stretched.
            if (pending) itemView.parent?.requestDisallowInterceptTouchEvent(true)
        }
    })

    init {
        cellView.setNewReservationListener(this)
        // Always consumes the event, so this view gets every move and the final up.
        cellView.setOnTouchListener { _, event ->
            gestures.onTouchEvent(event)
            if (pending) {
                when (event.actionMasked) {
                    // The offset is read again on each move, in case the row has scrolled.
                    MotionEvent.ACTION_MOVE -> cellView.updatePendingReservation(event.x, scrollOffset())
                    MotionEvent.ACTION_UP -> {
                        pending = false
                        // Called before clearing, while the pending booking still exists.
                        cellView.finishReservation()
                        cellView.clearPendingReservation()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        pending = false
                        // A cancelled gesture drops the pending booking without requesting it.
                        cellView.clearPendingReservation()
                    }
                }
            }
            true
        }
    }

    fun bind(cell: CellModel) {
        this.cell = cell
        cellView.setData(cell.data, cell.config)
        itemView.findViewById<TextView>(R.id.tvCellTitle).apply {
            // The title is hidden whenever titleRes is null, so a recycled holder does not keep an
            // earlier title.
            visibility = if (cell.titleRes == null) View.GONE else View.VISIBLE
            cell.titleRes?.let { setText(it) }
        }
    }

    /** The row's top in the table. */
    private fun rowTop(): Int {
        // The cell's parent is the row, and the row's parent is the list of rows; adding both tops
        // gives the row's top in the table, or 0 when detached.
        val row = itemView.parent as? View ?: return 0
        return row.top + ((row.parent as? View)?.top ?: 0)
    }

    /** How far the row is scrolled sideways, less where the rows start in the table. */
    private fun scrollOffset(): Float {
        val row = itemView.parent as? RecyclerView ?: return 0f
        // E.g. a row scrolled 300 px whose list starts 120 px from the left gives 180.
        return (row.computeHorizontalScrollOffset() - ((row.parent as? View)?.left ?: 0)).toFloat()
    }

    override fun onNewReservationRequested(start: Long, end: Long) {
        val cell = cell ?: return
        // start and end are epoch seconds, multiplied by 1000 for Date, and formatted in the row's
        // time zone rather than the device's.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = cell.config.timeZone }
        // The map uses the create form's keys, with the vehicle id as text.
        listener.onCellClicked(linkedMapOf(
            DatesChildController.getFromKey() to format.format(Date(start * 1000)),
            DatesChildController.getToKey() to format.format(Date(end * 1000)),
            VehiclesChildController.tag to cell.carId.toString()
        ))
    }

    override fun onPendingReservationStarted(top: Int, startX: Float, range: String) = listener.onTimeChanged(top, startX, range)

    override fun onPendingCleared() = listener.onTimeHidden()

    /**
     * The tapped booking's id is what onCarClicked receives.
     */
    override fun onReservationTapped(reservationId: Int) = listener.onCarClicked(reservationId)
}
