/*
 * A tappable row for one territory: its id is the item id, so a tap reports the territory's id,
 * and it shows the name with the radius in metres.
 */
package com.lanmenia.app.ui.settings_territories

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.menu_car_map.domain.model.Territory
import com.lanmenia.app.ui.menu_settings.adapter.RowHolder
import draugiemgroup.mapon.R

/** A territory row: its name and radius. */
class TerritoryItem(private val territory: Territory) : BaseAdapterItem(R.layout.item_settings, territory.id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
        RowHolder.create(inflater, parent, onItemClickListener)

    /**
     * A radius of 250 shows as "250 m".
     */
    override fun update(holder: RecyclerView.ViewHolder) {
        (holder as RowHolder).bind(itemId, territory.name, "${territory.radius} m")
    }

    /**
     * Includes the position, so a moved territory differs even when its name and radius don't.
     */
    override fun stringRepresentation() = "${territory.name}|${territory.lat}|${territory.lng}|${territory.radius}"
}
