/*
 * A header row that shows a day title formatted elsewhere. Its id is "HEADER_" plus the title, so
 * two headers with the same title share an id.
 */
package com.lanmenia.app.ui.menu_fuel.list.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/** The day above that day's fuel changes. */
class FuelDateHeaderItem(private val title: String) : BaseAdapterItem(R.layout.row_fuel_date_header, "HEADER_$title") {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    /**
     * Only sets the text; no click handling is attached.
     */
    override fun update(holder: RecyclerView.ViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = title
    }
}
