/*
 * Shows one summary row in a behaviour list. The holder keeps no state, so update looks each view
 * up anew. update writes the title and the grade, coloured through the grade colours helper. It
 * puts the score and place into one formatted string and joins the driven names with commas.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.behavior.components.items

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.utils.GradeColors
import draugiemgroup.mapon.R

/** A period's grade (in its colour), score and place, under a title, and what was driven. */
class BehaviorSummaryItem(
    private val grade: String?,
    private val value: Double?,
    private val title: String,
    private val driven: List<String>?,
    private val place: Int?,
    subtitle: String,
    count: Int,
    start: Long,
    end: Long,
    type: Int
) : BaseAdapterItem(R.layout.row_behavior_summary, "SUMMARY") {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvGrade).apply {
            text = grade
            // When the helper has no colour for the grade, the text colour is left as it is.
            GradeColors.getGradeColorRes(grade)?.let { setTextColor(ContextCompat.getColor(context, it)) }
        }
        // A missing score or place shows as 0: a null score with place 3 fills the string with 0.0
        // and 3.
        view.findViewById<TextView>(R.id.tvValue).text = view.context.getString(R.string.behavior_summary_value, value ?: 0.0, place ?: 0)
        // With no driven list the subtitle is empty.
        view.findViewById<TextView>(R.id.tvSubtitle).text = driven.orEmpty().joinToString(", ")
    }
}
