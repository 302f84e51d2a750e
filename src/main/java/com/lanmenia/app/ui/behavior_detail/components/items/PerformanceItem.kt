/*
 * A single row with the id "PERFORMANCE" that writes the distance and the driving time into two
 * formatted string resources.
 */
package com.lanmenia.app.ui.behavior_detail.components.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.behavior_detail.domain.model.Performance
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R

/** The distance and driving time of the period. */
class PerformanceItem(private val performance: Performance) : BaseAdapterItem(R.layout.row_performance, "PERFORMANCE") {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        val context = holder.itemView.context
        // The distance goes into the resource unrounded, so any number formatting comes from the
        // resource's pattern.
        holder.itemView.findViewById<TextView>(R.id.tvDistance).text = context.getString(R.string.behavior_distance, performance.distance)
        // Minutes are multiplied by 60 before formatting; for example, 90 minutes is passed as
        // 5400.
        holder.itemView.findViewById<TextView>(R.id.tvTime).text =
            context.getString(R.string.behavior_driving_time, DateUtil.formatDurationShort(performance.minutes * 60, context))
    }
}
