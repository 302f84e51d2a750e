/*
 * A blank, non-clickable row whose height and background are set on each bind; the click listener
 * passed to getViewHolder is ignored.
 */
package com.lanmenia.app.ui.settings_notification.items

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/** Empty space of the given height between rows, in the given colour resource or transparent when null. */
class SpacerItem(id: String, private val heightPx: Int, private val color: Int?) : BaseAdapterItem(R.layout.item_spacer, id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_spacer, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        holder.itemView.layoutParams.height = heightPx
        // A null colour gives 0, fully transparent ARGB; a resource id is resolved against the
        // row's context on each bind.
        holder.itemView.setBackgroundColor(color?.let { ContextCompat.getColor(holder.itemView.context, it) } ?: 0)
    }

    /**
     * E.g. "16|null" for a 16 px transparent gap.
     */
    override fun stringRepresentation() = "$heightPx|$color"
}
