/*
 * Draws one vertical bar whose height is a percentage of the view, with a grade label centred
 * above it. setData stores the grade and value, picks the label and bar colour from GradeColors
 * and invalidates, and onDraw then reads those fields through getTopProgress. The top of the view
 * is kept free for the label.
 */
package com.lanmenia.app.ui.behavior_detail.domain.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.lanmenia.app.utils.GradeColors
import draugiemgroup.mapon.R

class BehaviorProgress @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var grade = ""
    private var value = 0.0
    private var gradePadding: Float = 0f

    private var robotoMedium: Typeface
    private var activePaint = Paint()
    private var inactivePaint = Paint()

    /**
     * Space left for the bar after reserving the label's text size and padding, e.g. 300 - 24 - 66
     * = 210 px.
     */
    private fun getProgressMaxHeight(): Int {
        return height - gradePadding.toInt() - activePaint.textSize.toInt()
    }

    /**
     * Value is read as a percent of the max height, so 50 on a 210 px max gives 105 px, and zero
     * or negative gives 42 px.
     */
    private fun getTopProgress(): Float {
        // Without a value a short placeholder bar is drawn
        return getProgressMaxHeight() * if (value > 0) {
            (value / 100).toFloat()
        } else {
            0.2f
        }

    }

    fun setData(grade: String, value: Double) {
        this.grade = grade
        this.value = value
        val color = GradeColors.getGradeColorRes(grade)

        // A grade with no colour mapping keeps the previous colour, which starts as behavior_A.
        if (color != null) activePaint.color = ContextCompat.getColor(context, color)

        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            canvas.drawColor(Color.WHITE)
            // The bar spans the full width from its top down to the bottom edge.
            canvas.drawRect(
                0f,
                (height - getTopProgress()),
                (width * 1.0f),
                (height * 1.0f),
                if (value > 0) activePaint else inactivePaint
            )
            if (value > 0) {
                // The baseline sits gradePadding above the bar top, and the paint's CENTER
                // alignment centres the text on width / 2.
                canvas.drawText(
                    grade,
                    (width / 2.0f),
                    height - getTopProgress() - gradePadding,
                    activePaint
                )
            }
        }


    }

    init {
        gradePadding = context.resources.getDimension(R.dimen.dp_8)
        robotoMedium = Typeface.createFromAsset(context.assets, "fonts/roboto_medium.ttf")
        // This paint both fills the bar and draws the label, so its textSize also shrinks
        // getProgressMaxHeight.
        activePaint.apply {
            color = ContextCompat.getColor(context, R.color.behavior_A)
            style = Paint.Style.FILL
            isAntiAlias = true
            textSize = context.resources.getDimension(R.dimen.dp_22)
            textAlign = Paint.Align.CENTER
            typeface = robotoMedium
        }
        inactivePaint.apply {
            color = ContextCompat.getColor(context, R.color.main_gray_inactive)
            style = Paint.Style.FILL
            isAntiAlias = true
        }
    }
}
