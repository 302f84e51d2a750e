/*
 * Shows the period's company, best and worst entries as three formatted lines. The type only goes
 * into the key given to the base item, so the driver and vehicle versions get different keys.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviorEntity
import draugiemgroup.mapon.R

/** The company's grade and the best and worst driver or vehicle (type 0 drivers, 1 vehicles) of the period. */
class BestWorstItem(
    private val company: BehaviorEntity?,
    private val best: BehaviorEntity?,
    private val worst: BehaviorEntity?,
    type: Int
) : BaseAdapterItem(R.layout.row_best_worst, "BEST_WORST_$type") {

    /**
     * The holder keeps no references, so update looks the views up each time.
     */
    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        val context = holder.itemView.context
        // A missing entry or field shows a dash for text and 0.0 for the score; with no worst
        // entry, the worst line reads dash, dash, 0.0.
        holder.itemView.findViewById<TextView>(R.id.tvCompany).text =
            context.getString(R.string.behavior_company, company?.grade ?: "-", company?.value ?: 0.0)
        holder.itemView.findViewById<TextView>(R.id.tvBest).text =
            context.getString(R.string.behavior_best, best?.name ?: "-", best?.grade ?: "-", best?.value ?: 0.0)
        holder.itemView.findViewById<TextView>(R.id.tvWorst).text =
            context.getString(R.string.behavior_worst, worst?.name ?: "-", worst?.grade ?: "-", worst?.value ?: 0.0)
    }
}
