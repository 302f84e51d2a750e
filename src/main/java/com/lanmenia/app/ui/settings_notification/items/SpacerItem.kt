package com.lanmenia.app.ui.settings_notification.items

import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener

/** An empty row, height pixels high, in the colour when one is given. */
class SpacerItem(id: String, private val height: Int, @ColorRes private val color: Int?) : BaseAdapterItem(0, id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View(parent.context)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        holder.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        holder.itemView.setBackgroundColor(color?.let { ContextCompat.getColor(holder.itemView.context, it) } ?: 0)
    }

    override fun stringRepresentation(): String = "$itemId $height $color"
}
