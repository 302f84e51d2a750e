/*
 * A single row with the id "GRADE_HISTORY". Each time the row is bound, it inflates one bar view
 * per GradeHistory entry into llBars, in list order.
 */
package com.lanmenia.app.ui.behavior_detail.components.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.behavior_detail.domain.custom.BehaviorProgress
import com.lanmenia.app.ui.behavior_detail.domain.model.GradeHistory
import draugiemgroup.mapon.R

/** The grades of the last periods, a bar each. */
class GradeHistoryItem(private val list: List<GradeHistory>) : BaseAdapterItem(R.layout.row_grade_history, "GRADE_HISTORY") {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        val bars = holder.itemView.findViewById<LinearLayout>(R.id.llBars)
        // Clears the old bars first; otherwise a rebound row would add the list on top of them.
        bars.removeAllViews()
        list.forEach { period ->
            val bar = LayoutInflater.from(bars.context).inflate(R.layout.row_grade_history_bar, bars, false)
            // A missing grade is passed as an empty string, while the value goes to the bar
            // unchanged.
            bar.findViewById<BehaviorProgress>(R.id.progress).setData(period.grade ?: "", period.value)
            bar.findViewById<TextView>(R.id.tvTitle).text = period.title
            bars.addView(bar)
        }
    }
}
