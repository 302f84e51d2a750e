/*
 * Shows the ranking's title from a string resource. The whole row reports the section title id to
 * the item click listener, wired once when the holder is built.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.items

import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/** The ranking's title (drivers or vehicles); a tap on it asks to change between the two. */
class SectionTitleItem(@StringRes private val title: Int) : BaseAdapterItem(R.layout.row_section_title, Ids.get()) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}.apply {
            itemView.setOnClickListener { onItemClickListener.onItemClick(Ids.get()) }
        }

    override fun update(holder: RecyclerView.ViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(title)
    }

    /**
     * The same fixed id keys the item and is what a tap reports, so the listener tells a title tap
     * apart by it.
     */
    object Ids {
        fun get(): String = "SECTION_TITLE"
    }
}
