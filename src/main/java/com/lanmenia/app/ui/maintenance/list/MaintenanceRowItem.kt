/*
 * Base row for the maintenance lists: subclasses supply title, subtitle, value and valueColor, and
 * update writes them into row_maintenance on each bind. getViewHolder makes a Holder carrying the
 * click listener, so update can report itemId on a tap.
 */
package com.lanmenia.app.ui.maintenance.list

import android.content.Context
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/**
 * A row of the maintenance lists: a title, a subtitle below it and a value on the right (either
 * hidden when null). A tap reports the row's id.
 */
abstract class MaintenanceRowItem(itemId: String) : BaseAdapterItem(R.layout.row_maintenance, itemId) {

    /**
     * Set even when null; unlike subtitle and value, the title view is never hidden.
     */
    abstract fun title(context: Context): CharSequence?

    open fun subtitle(context: Context): CharSequence? = null

    open fun value(context: Context): CharSequence? = null

    @ColorRes
    open fun valueColor(): Int = R.color.text_dark_gray

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        Holder(inflater.inflate(layoutId, parent, false), onItemClickListener)

    override fun update(holder: RecyclerView.ViewHolder) {
        // Holders of other item types are left untouched.
        if (holder !is Holder) return
        val context = holder.itemView.context
        // Set on each bind so a recycled view reports this row's id, not a previous one's.
        holder.itemView.setOnClickListener { holder.listener.onItemClick(itemId) }
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = title(context)
        show(holder.itemView.findViewById(R.id.tvSubtitle), subtitle(context))
        val valueView = holder.itemView.findViewById<TextView>(R.id.tvValue)
        show(valueView, value(context))
        // Also set on every bind, so a recycled row never keeps another item's color.
        valueView.setTextColor(ContextCompat.getColor(context, valueColor()))
    }

    private fun show(view: TextView, text: CharSequence?) {
        view.text = text
        // Null hides the view with GONE so it takes no space; an empty string still shows it.
        view.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    class Holder(view: View, val listener: BaseItemClickListener) : RecyclerView.ViewHolder(view)
}
