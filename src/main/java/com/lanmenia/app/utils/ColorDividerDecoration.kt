/*
 * Reserves height pixels under every row but the last in getItemOffsets and paints that gap in
 * onDraw; the padding setters narrow the line on the left and right.
 */
package com.lanmenia.app.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** A line of the colour, height pixels high, under every row but the last, from leftPadding on to rightPadding from the end. */
class ColorDividerDecoration(color: Int, private val height: Int) : RecyclerView.ItemDecoration() {

    /**
     * this.color is the paint's property; plain color is the constructor parameter.
     */
    private val paint = Paint().apply { this.color = color }
    private var leftPadding = 0
    private var rightPadding = 0

    fun setLeftPadding(padding: Int) {
        leftPadding = padding
    }

    fun setRightPadding(padding: Int) {
        rightPadding = padding
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // NO_POSITION marks rows being removed; with 5 items positions 0 to 3 get a gap.
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) outRect.bottom = height
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) continue
            // The line fills the gap reserved below the row's bottom edge.
            val top = child.bottom.toFloat()
            canvas.drawRect((parent.paddingLeft + leftPadding).toFloat(), top,
                (parent.width - parent.paddingRight - rightPadding).toFloat(), top + height, paint)
        }
    }
}
