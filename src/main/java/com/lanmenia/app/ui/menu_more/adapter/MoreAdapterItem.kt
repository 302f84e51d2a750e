/*
 * A More row built on the shared RowHolder; its adapter id is the Int id written as a string, and
 * that id is also what a tap reports.
 */
package com.lanmenia.app.ui.menu_more.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.menu_settings.adapter.RowHolder
import draugiemgroup.mapon.R

/** A section in More: its title, icon and, when badge is set, its count as a badge ("99+" above 99). */
class MoreAdapterItem(
    private val title: String,
    private val icon: Int,
    id: Int,
    private val count: Int,
    private val badge: Boolean
) : BaseAdapterItem(R.layout.item_settings, id.toString()) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
        RowHolder.create(inflater, parent, onItemClickListener)

    /**
     * bind hides the count first, so a recycled row that showed a badge loses it when badge is
     * false.
     */
    override fun update(holder: RecyclerView.ViewHolder) {
        (holder as RowHolder).bind(itemId, title, null, icon)
        if (badge) {
            // The count 150 shows "99+", while 99 shows "99"; a count of 0 is still shown whenever
            // badge is set.
            holder.count.text = if (count > 99) "99+" else count.toString()
            holder.count.visibility = View.VISIBLE
        }
    }

    /**
     * The icon is not part of this string, so a change of icon alone leaves it the same.
     */
    override fun stringRepresentation() = "$title|$count|$badge"
}
