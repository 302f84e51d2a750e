/*
 * Shows a single message row with an icon for empty results. Every NoDataItem passes the same
 * "NO_DATA" string to BaseAdapterItem, whatever its text.
 */
package com.lanmenia.app.ui.search.list.items

import android.support.annotation.DrawableRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/** A row saying that there is nothing to show: an icon and a text. */
class NoDataItem(private val text: String, @DrawableRes private val icon: Int) :
    BaseAdapterItem(R.layout.row_no_data, "NO_DATA") {

    /**
     * The holder ignores onItemClickListener, so tapping this row does nothing.
     */
    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(icon)
        val textView = holder.itemView.findViewById<TextView>(R.id.tvText)
        textView.text = text
        // An empty text hides the text view, leaving only the icon.
        textView.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }
}
