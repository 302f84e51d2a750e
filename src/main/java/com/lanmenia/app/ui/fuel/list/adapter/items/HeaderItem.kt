/*
 * Builds a section title row from a string resource; its key, "header_" plus the resource id, is
 * equal for any two headers with the same title.
 */
package com.lanmenia.app.ui.fuel.list.adapter.items

import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/** A list's section title. */
class HeaderItem(@StringRes private val title: Int) : BaseAdapterItem(R.layout.item_header, "header_$title") {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_header, parent, false)) {}

    /**
     * The layout's root view must be a TextView for this cast to hold.
     */
    override fun update(holder: RecyclerView.ViewHolder) {
        (holder.itemView as TextView).setText(title)
    }

    /**
     * Same text as the key given to the base constructor.
     */
    override fun stringRepresentation() = "header_$title"
}
