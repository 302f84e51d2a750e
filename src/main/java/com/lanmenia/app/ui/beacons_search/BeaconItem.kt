/*
 * Wraps one BeaconDetails as a row for BaseItemAdapter, keyed by the inner beacon's id and drawn
 * with the settings row layout and RowHolder.
 */
package com.lanmenia.app.ui.beacons_search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails
import com.lanmenia.app.ui.menu_settings.adapter.RowHolder
import draugiemgroup.mapon.R

/** A beacon row: its name. */
class BeaconItem(val beacon: BeaconDetails) : BaseAdapterItem(R.layout.item_settings, beacon.beacon.id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
        RowHolder.create(inflater, parent, onItemClickListener)

    /**
     * Passes the item id together with the beacon's name to the holder.
     */
    override fun update(holder: RecyclerView.ViewHolder) {
        (holder as RowHolder).bind(itemId, beacon.beacon.name)
    }

    /**
     * The text that stands for this item is the beacon's name.
     */
    override fun stringRepresentation() = beacon.beacon.name
}
