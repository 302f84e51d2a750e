/*
 * Draws one day of reservations as a horizontal strip and lets the user drag out a new reservation
 * over free time. The x axis runs linearly from config.dayStart at the left edge across
 * SECONDS_DAY seconds to the right edge. setData stores the items and config and asks for a
 * redraw. onDraw rebuilds drawnReservations, the on-screen rectangles that canStartAt, checkTap
 * and getEndFix hit-test against, so their answers follow the last draw. The pending rectangle is
 * created by startPendingReservation, reshaped by updatePendingReservation, turned into epoch
 * seconds by finishReservation and removed by clearPendingReservation, and each step reports
 * through the listener.
 */
package com.lanmenia.app.ui.reservations.domain.table.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.View
import com.lanmenia.app.ui.reservations.domain.table.model.ReservationsCellViewConfig
import com.lanmenia.app.ui.reservations.domain.table.model.ReservationsCellViewData
import draugiemgroup.mapon.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min

class ReservationsCellView : View{

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Callbacks for the pending drag and for taps. Every x passed out has the caller's
     * scrollOffset subtracted, range is the formatted "start - end" text, and top is the value
     * given to startPendingReservation.
     */
    interface ReservationCellViewListener {
        fun onNewReservationRequested(start: Long, end: Long)
        fun onPendingReservationStarted(top: Int, startX: Float, range: String)
        fun onPendingCleared()
        fun onReservationTapped(reservationId: Int)
    }

    private var listener: ReservationCellViewListener? = null
    private val dividerPaint = Paint()
    private val reservationPaint = Paint()
    private val todayLinePaint = Paint()
    private val textPaint = TextPaint()

    // x coordinates in pixels
    private var pendingReservationRect: RectF? = null
    private var pendingStartX = 0F
    private var pendingTop = 0

    private val white = ContextCompat.getColor(context, R.color.white)
    private val gray = ContextCompat.getColor(context, R.color.white_maintenance)
    private val colorOtherFuture = ContextCompat.getColor(context, R.color.reservation_other_future)
    private val colorOtherPast = ContextCompat.getColor(context, R.color.reservation_other_past)
    private val colorPast = ContextCompat.getColor(context, R.color.reservation_past)
    private val colorFuture = ContextCompat.getColor(context, R.color.reservation_future)
    private val colorTitleOther = ContextCompat.getColor(context, R.color.reservation_title_other)
    private val colorTitlePast = ContextCompat.getColor(context, R.color.reservation_title_past)
    private val colorSubtitleOther = ContextCompat.getColor(context, R.color.reservation_subtitle_other)
    private val colorSubtitlePast = ContextCompat.getColor(context, R.color.reservation_subtitle_past)
    /**
     * Pixel size of one dp; the margins and text sizes below are multiples of it.
     */
    private val dp1 = resources.getDimension(R.dimen.dp_1)

    private val DIVIDER_COUNT = 6
    private val SECONDS_DAY = 60 * 60 * 24

    // pixels per 15 minutes and per second of the day
    private val MINUTES_15 by lazy { width.toFloat() / SECONDS_DAY * 900 }
    /**
     * This and MINUTES_15 are lazy, so each is computed once from the width at first access and
     * then kept. With a width of 1440 px, MULTIPLIER is 1440 / 86400 = 1/60 px per second and
     * MINUTES_15 is 15 px.
     */
    private val MULTIPLIER by lazy { width.toFloat() / SECONDS_DAY }
    private val todayShadowDrawable = ContextCompat.getDrawable(context, R.drawable.shadow_left)

    val topMargin = 30 * dp1
    val marginLeft = 8 * dp1
    val marginRight = 10 * dp1
    val dp10 = 10 * dp1
    val dp12 = 12 * dp1

    /**
     * Filled by setData and drawn in list order, so where items overlap, later ones paint over
     * earlier ones.
     */
    private val data = mutableListOf<ReservationsCellViewData>()
    /**
     * Until setData runs, the mode is DEFAULT, which paints the gray background and makes
     * canStartAt refuse every start.
     */
    private var config: ReservationsCellViewConfig =
        ReservationsCellViewConfig(ReservationsCellViewConfig.ConfigMode.DEFAULT, 0, 0, "", TimeZone.getDefault())

    private val timePattern = when (DateFormat.is24HourFormat(context)) {
        true -> "HH:mm"
        false -> "hh:mm a"
    }

    /**
     * Locale.US keeps the AM/PM marker in English; setData replaces the time zone with
     * config.timeZone.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat(timePattern, Locale.US)

    /**
     * Rectangle and reservation id of every item drawn in the last onDraw; it is cleared and
     * refilled on each draw, so hit tests match what is on screen.
     */
    private val drawnReservations = mutableListOf<Pair<RectF, Int>>()

    private val vibrator: Vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    private val VIBRATION_DURATION = 50L


    init {
        dividerPaint.color = ContextCompat.getColor(context, R.color.divider_gray)
        dividerPaint.strokeWidth = resources.getDimension(R.dimen.dp_0_5)
        dividerPaint.isAntiAlias = true
        reservationPaint.style = Paint.Style.FILL
        reservationPaint.isAntiAlias = true
        todayLinePaint.color = ContextCompat.getColor(context, R.color.reservation_today)
        todayLinePaint.strokeWidth = resources.getDimension(R.dimen.dp_2)
        todayLinePaint.isAntiAlias = true
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.LEFT
    }

    /**
     * A type outside the four handled here gives null, and drawReservation then skips the item
     * entirely, so it is neither drawn nor tappable.
     */
    private fun determineBgColor(type: Int): Int? {
        return when(type) {
            ReservationsCellViewData.ReservationType.OTHER_PAST -> colorOtherPast
            ReservationsCellViewData.ReservationType.OTHER_FUTURE -> colorOtherFuture
            ReservationsCellViewData.ReservationType.PAST -> colorPast
            ReservationsCellViewData.ReservationType.FUTURE -> colorFuture
            else -> null
        }
    }

    private fun determineTitleColor(type: Int): Int? {
        return when(type) {
            ReservationsCellViewData.ReservationType.OTHER_PAST -> colorTitleOther
            ReservationsCellViewData.ReservationType.OTHER_FUTURE -> colorTitleOther
            ReservationsCellViewData.ReservationType.PAST -> colorTitlePast
            ReservationsCellViewData.ReservationType.FUTURE -> white
            else -> null
        }
    }

    private fun determineSubtitleColor(type: Int): Int? {
        return when(type) {
            ReservationsCellViewData.ReservationType.OTHER_PAST -> colorSubtitleOther
            ReservationsCellViewData.ReservationType.OTHER_FUTURE -> colorSubtitleOther
            ReservationsCellViewData.ReservationType.PAST -> colorSubtitlePast
            ReservationsCellViewData.ReservationType.FUTURE -> white
            else -> null
        }
    }

    /**
     * Converts pixel edges back to seconds since the day start. At a width of 1440, a rect from 30
     * to 60 px gives 1800 to 3600 s. A null rect gives an empty string.
     */
    private fun determineSubtitle(rect: RectF?): String {
        rect?.let {
            val endSeconds: Float = it.right / width.toFloat() * SECONDS_DAY
            val startSeconds: Float = it.left / width.toFloat() * SECONDS_DAY
            return determineSubtitle(startSeconds, endSeconds)
        }
        return ""
    }

    private fun determineSubtitle(startSeconds: Float, endSeconds: Float): String {
        val start = formatPeriodSecondsToReadable(startSeconds.toLong())
        val end = formatPeriodSecondsToReadable(endSeconds.toLong())
        return "$start - $end"
    }

    /**
     * seconds is an offset from the day start; adding config.dayStart gives epoch seconds, which
     * are formatted in the zone set by setData.
     */
    private fun formatPeriodSecondsToReadable(seconds: Long): String {
        val sec = seconds + config.dayStart

        return timeFormat.format(Date(sec * 1000))
    }

    /**
     * The width left for text is the block width minus both side margins, and text that doesn't
     * fit is cut with an ellipsis at the end.
     */
    private fun shortenStringIfNecessary(text: String, startX: Float, endX: Float, textPaint: TextPaint): CharSequence {
        val available = endX - startX - marginLeft - marginRight
        return TextUtils.ellipsize(text, textPaint, available, TextUtils.TruncateAt.END)
    }

    /**
     * VibrationEffect exists only from API 26; older versions use the duration-only call.
     */
    private fun doVibration() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_DURATION, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(VIBRATION_DURATION)
        }
    }

    /**
     * A start is allowed only in RESERVATIONS mode and only where startX lies outside every
     * rectangle from the last draw. RectF.contains uses a half-open range, so a point exactly on a
     * block's right edge counts as free.
     */
    private fun canStartAt(startX: Float): Boolean = when (config.mode) {
        ReservationsCellViewConfig.ConfigMode.RESERVATIONS -> {
            var result = true
            for (index in 0 until drawnReservations.size) {
                if (drawnReservations[index].first.contains(startX, 0F)) {
                    result = false
                    break
                }
            }
            result
        }
        else -> false
    }

    private fun drawBackground(canvas: Canvas) {
        canvas.drawColor(
            when (config.mode) {
                ReservationsCellViewConfig.ConfigMode.RESERVATIONS -> white
                else -> gray
            }
        )
    }

    /**
     * Not drawn in MAINTENANCE mode. Integer division splits the width into six columns of four
     * hours each, with the first line at x = 0.
     */
    private fun drawDividers(canvas: Canvas) {
        if (config.mode == ReservationsCellViewConfig.ConfigMode.MAINTENANCE) {
            return
        }
        val dividerWidth = width / DIVIDER_COUNT
        for (i in 0 until DIVIDER_COUNT) {
            val x = (dividerWidth * i).toFloat()
            canvas.drawLine(x, 0f, x, height.toFloat(), dividerPaint)
        }
    }

    private fun drawBottomDivider(canvas: Canvas) {
        val y = height.toFloat()
        canvas.drawLine(0f, y, width.toFloat(), y, dividerPaint)
    }

    /**
     * Shown only when now lies within this day, inclusive at both ends. The shadow drawable fills
     * the 6 dp just left of the line, and the line is drawn on top of it.
     */
    private fun drawTodayLine(canvas: Canvas) {
        if (config.now >= config.dayStart && config.now <= config.dayStart + SECONDS_DAY) {
            val x = (config.now - config.dayStart) * MULTIPLIER
            val drawable = todayShadowDrawable
            drawable?.setBounds((x - dp1 * 6).toInt(), 0, x.toInt(), height)
            drawable?.draw(canvas)
            canvas.drawLine(x, 0f, x, height.toFloat(), todayLinePaint)
        }
    }

    /**
     * Returns the moving edge after keeping the pending range off existing blocks, or null outside
     * RESERVATIONS mode. When dragging left, the edge is pushed to one second (MULTIPLIER) right
     * of an overlapped block, keeping the largest such value. When dragging right, it is pulled to
     * one second left of one, keeping the smallest. At 1/60 px per second, a drag right from 30 to
     * 60 over a block starting at 45 gives 45 - 1/60.
     */
    private fun getEndFix(endX: Float): Float? {
        when (config.mode) {
            ReservationsCellViewConfig.ConfigMode.RESERVATIONS -> {
                val left: Float = min(this.pendingStartX, endX)
                val right: Float = max(this.pendingStartX, endX)
                val rect = RectF(left, 0f, right, height.toFloat())

                var result = endX
                for ((first) in drawnReservations) {
                    // RectF.intersects needs real overlap, so a range that only touches a block's
                    // edge is left alone.
                    if (RectF.intersects(first, rect)) {
                        // fix left
                        if (rect.left < first.right && pendingStartX > endX) {
                            val newPos = first.right + MULTIPLIER
                            if (result < newPos) {
                                result = first.right + MULTIPLIER
                            }
                        }
                        // fix right
                        if (rect.right > first.left && pendingStartX < endX) {
                            val newPos = first.left - MULTIPLIER
                            if (result > newPos) {
                                result = first.left - MULTIPLIER
                            }
                        }
                    }

                }
                // The clamp to 0 applies only when no block moved the edge.
                if (result != endX) {
                    return result
                }
                return if (endX < 0) 0F else endX
            }
            else -> {
                return null
            }
        }
    }

    /**
     * The block spans start to end seconds scaled by MULTIPLIER over the full height and is
     * recorded for hit tests. The subtitle baseline sits at topMargin (30 dp) in 10 dp text, and
     * the title baseline sits 14 dp lower in 12 dp text, both inset by marginLeft.
     */
    private fun drawReservation(reservation: ReservationsCellViewData, canvas: Canvas) {
        determineBgColor(reservation.type)?.let {
            val start = reservation.start * MULTIPLIER
            val end = reservation.end * MULTIPLIER
            reservationPaint.color = it
            val rect = RectF(start, 0f, end, height.toFloat())
            canvas.drawRect(rect, reservationPaint)

            drawnReservations.add(Pair(rect, reservation.id))

            textPaint.textSize = dp10
            determineSubtitleColor(reservation.type)?.let {
                textPaint.color = it
                val subtitle = shortenStringIfNecessary(reservation.subtitle ?: "", start, end, textPaint)
                canvas.drawText(subtitle.toString(), start + marginLeft, topMargin, textPaint)
            }

            textPaint.textSize = dp12
            determineTitleColor(reservation.type)?.let {
                textPaint.color = it
                val title = shortenStringIfNecessary(reservation.title ?: "", start, end, textPaint)
                canvas.drawText(title.toString(), start + marginLeft, topMargin + dp12 + dp1 * 2, textPaint)
            }
        }
    }

    /**
     * Dividers go under the blocks, the today line over them, and the pending rectangle last so it
     * covers everything. drawnReservations must be cleared before the loop, or blocks from earlier
     * frames would keep blocking drags and taps.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        drawBackground(canvas)
        drawDividers(canvas)
        drawnReservations.clear()
        for (item in data) {
            drawReservation(item, canvas)
        }
        drawBottomDivider(canvas)
        drawTodayLine(canvas)
        drawPendingReservation(canvas)
    }

    /**
     * The rectangle uses the past colors when its end is already before config.now, otherwise the
     * future colors; only the time range is written inside it.
     */
    private fun drawPendingReservation(canvas: Canvas) {
        pendingReservationRect?.let { rect ->
            val endSeconds: Float = rect.right / width.toFloat() * SECONDS_DAY
            val startSeconds: Float = rect.left / width.toFloat() * SECONDS_DAY
            val rectColor: Int
            val rectTextColor: Int
            if (config.now > config.dayStart + endSeconds) {
                rectColor = colorPast
                rectTextColor = colorSubtitlePast
            } else {
                rectColor = colorFuture
                rectTextColor = white
            }

            reservationPaint.color = rectColor
            canvas.drawRect(rect, reservationPaint)

            textPaint.textSize = dp10
            textPaint.color = rectTextColor
            val subtitle = shortenStringIfNecessary(determineSubtitle(startSeconds, endSeconds), rect.left, rect.right, textPaint)
            canvas.drawText(subtitle.toString(), rect.left + marginLeft, topMargin, textPaint)
        }
    }

    fun setNewReservationListener(newReservationListener: ReservationCellViewListener) {
        listener = newReservationListener
    }

    /**
     * Replaces all items and the config, applies the config's zone to the formatter and requests a
     * redraw. drawnReservations changes only on that next draw.
     */
    fun setData(data: List<ReservationsCellViewData>, config: ReservationsCellViewConfig) {
        this.data.clear()
        this.data.addAll(data)
        this.config = config
        timeFormat.timeZone = config.timeZone
        invalidate()
    }

    /**
     * Returns false with no side effects when canStartAt refuses. Otherwise it vibrates, snaps
     * startX down to a 15 minute step (at 15 px per step, 37 becomes 30) and creates a zero-width
     * rectangle there. The listener gets the snapped x minus scrollOffset.
     */
    fun startPendingReservation(startX: Float, top: Int, scrollOffset: Float): Boolean {
        if (canStartAt(startX)) {
            doVibration()
            pendingStartX = startX - (startX % MINUTES_15)
            pendingTop = top
            pendingReservationRect = RectF(pendingStartX, 0F, pendingStartX, height.toFloat())
            listener?.onPendingReservationStarted(pendingTop, pendingStartX - scrollOffset, determineSubtitle(pendingReservationRect))
            invalidate()
            return true
        }
        return false
    }

    /**
     * Looks for a block only where a new reservation can't start, which includes every tap outside
     * RESERVATIONS mode. The first recorded rectangle containing tapX is reported, and the search
     * stops there.
     */
    fun checkTap(tapX: Float) {
        if(!canStartAt(tapX)) {
            run breaking@{
                drawnReservations.forEach {
                    if (it.first.contains(tapX, 0F)) {
                        listener?.onReservationTapped(it.second)
                        return@breaking
                    }
                }
            }
        }
    }

    /**
     * Keeps the span a whole number of 15 minute steps by moving the dragged edge toward
     * pendingStartX, then lets getEndFix pull it off existing blocks. At 15 px per step with
     * pendingStartX 30, endX 68 gives 30 to 60 (38 % 15 = 8 removed), and endX 2 gives 15 to 30
     * (28 % 15 = 13 added).
     */
    fun updatePendingReservation(endX: Float, scrollOffset: Float) {
        var left: Float = min(pendingStartX, endX)
        var right: Float = max(pendingStartX, endX)

        val snapDiff = (right - left) % MINUTES_15
        if(left < pendingStartX) {
            left += snapDiff
        } else {
            right -= snapDiff
        }

        if (left < pendingStartX) {
            // A null fix means the mode allows no reservations, so the pending rectangle keeps its
            // previous shape.
            val fix = getEndFix(left) ?: return
            left = fix
        } else {
            val fix = getEndFix(right) ?: return
            right = fix
        }

        pendingReservationRect = RectF(left, 0F, right, height.toFloat())

        // Unlike startPendingReservation, this reports the midpoint of the range rather than its
        // start.
        listener?.onPendingReservationStarted(pendingTop, (right - left) / 2 + left - scrollOffset, determineSubtitle(pendingReservationRect))
        invalidate()
    }

    /**
     * Removes the rectangle from the next draw and notifies the listener even if nothing was
     * pending.
     */
    fun clearPendingReservation() {
        pendingReservationRect = null
        listener?.onPendingCleared()
        invalidate()
    }

    /**
     * Converts the pending edges to epoch seconds by adding config.dayStart and passes them to the
     * listener. Without a pending rectangle it does nothing, and it leaves the rectangle in place.
     */
    fun finishReservation() {
        pendingReservationRect?.let { rect ->
            val endSeconds: Float = rect.right / width.toFloat() * SECONDS_DAY
            val startSeconds: Float = rect.left / width.toFloat() * SECONDS_DAY
            val end = config.dayStart + endSeconds.toLong()
            val start = config.dayStart + startSeconds.toLong()
            listener?.onNewReservationRequested(start, end)
        }
    }


}
