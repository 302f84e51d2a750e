/*
 * Shows one address suggestion. Its place id is passed to BaseAdapterItem and reported when the
 * row is tapped.
 */
package com.lanmenia.app.ui.search_destinations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/** An address to pick; a tap reports its place id. */
class PlaceAddressItem(private val placeId: String, private val address: String, private val phrase: String) :
    BaseAdapterItem(R.layout.row_place_address, placeId) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder {
        val view = inflater.inflate(layoutId, parent, false)
        // The listener reads the id from the view tag, not from this item, because update rebinds
        // recycled views with another item's place id.
        view.setOnClickListener { onItemClickListener.onItemClick(it.tag as String) }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun update(holder: RecyclerView.ViewHolder) {
        holder.itemView.tag = placeId
        holder.itemView.findViewById<TextView>(R.id.tvAddress).text = address
    }

    /**
     * The typed phrase is part of the representation, so the same place found under another search
     * text gives a different string.
     */
    override fun stringRepresentation(): String = "$placeId $address $phrase"
}
