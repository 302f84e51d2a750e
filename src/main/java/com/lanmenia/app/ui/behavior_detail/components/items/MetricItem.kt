/*
 * A metric row keyed by the metric's id. A click reads that id back from the view's tag.
 */
package com.lanmenia.app.ui.behavior_detail.components.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.behavior_detail.domain.model.Metric
import draugiemgroup.mapon.R

/** A metric and its event count; a tap reports the metric's id. */
class MetricItem(private val metric: Metric) : BaseAdapterItem(R.layout.row_metric, metric.id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}.apply {
            // The listener is set once, when the holder is made, so it can't capture a metric.
            // Instead it reads the tag that update writes, which follows the row as it is
            // recycled.
            itemView.setOnClickListener { onItemClickListener.onItemClick(itemView.tag as String) }
        }

    override fun update(holder: RecyclerView.ViewHolder) {
        // Must be set on every bind, or a recycled row would report the previous metric's id.
        holder.itemView.tag = metric.id
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = metric.title
        holder.itemView.findViewById<TextView>(R.id.tvValue).text = metric.value.toString()
    }
}
