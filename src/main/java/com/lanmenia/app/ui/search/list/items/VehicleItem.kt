/*
 * Binds one vehicle Detail into a RowHolder row, with its label and its localized state joined
 * into the subtitle. The vehicle id is passed to BaseAdapterItem, and stringRepresentation covers
 * the number, label and state.
 */
package com.lanmenia.app.ui.search.list.items

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.car_detail.CarDetailActivity
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.menu_settings.adapter.RowHolder
import com.lanmenia.app.utils.CarIconMapper
import draugiemgroup.mapon.R

/**
 * A vehicle row: its icon, number, and name with its state. A tap goes to the list's listener, or,
 * when the row opens details, to the vehicle's details.
 */
class VehicleItem(val detail: Detail, private val opensDetails: Boolean = false) :
    BaseAdapterItem(R.layout.item_settings, detail.id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
        RowHolder.create(inflater, parent, onItemClickListener)

    override fun update(holder: RecyclerView.ViewHolder) {
        val context = holder.itemView.context
        (holder as RowHolder).bind(itemId, detail.nr, listOfNotNull(detail.label, stateText(context, detail.state)).joinToString(" · "), CarIconMapper.getIconResource(detail.carShortcut))
        // With opensDetails, this listener is set on the item view at every bind and replaces any
        // earlier listener on that view.
        if (opensDetails) holder.itemView.setOnClickListener { openDetails(context, detail) }
    }

    override fun stringRepresentation() = "${detail.nr}|${detail.label}|${detail.state}"

    companion object {
        /**
         * Any state other than driving or standing, including no_data, shows the no-data text.
         */
        fun stateText(context: Context, state: String): String = context.getString(
            when (state) {
                "driving" -> R.string.search_tab_driving
                "standing" -> R.string.search_tab_standing
                else -> R.string.search_tab_no_data
            }
        )

        fun openDetails(context: Context, detail: Detail) = CarDetailActivity.start(context, detail)
    }
}
