package com.lanmenia.app.ui.settings_notification.items

import android.support.annotation.ColorRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/** An empty gap between a list's rows, heightPx high, in the given colour or none. */
class SpacerItem(id: String, private val heightPx: Int, @ColorRes private val color: Int?) : BaseAdapterItem(R.layout.row_spacer, id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        holder.itemView.layoutParams.height = heightPx
        if (color != null) holder.itemView.setBackgroundResource(color) else holder.itemView.background = null
    }

    override fun stringRepresentation(): String = "$heightPx $color"
}
