/*
 * Draws one day of the reservations strip of days. The day string is both the adapter key and the
 * row's view tag, and a tap passes that tag to the adapter's item click listener, so the listener
 * gets the day text, not the timestamp. Colours follow a fixed priority: picked, then today, then
 * past.
 */
package com.lanmenia.app.ui.reservations.domain.model

import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/** A day in the strip of days: its number and weekday, marked when picked, today or past; a tap reports the day. */
class ReservationDateItem(
    private val day: String,
    @StringRes private val dayShort: Int,
    private val isSelected: Boolean,
    private val isToday: Boolean,
    private val isPast: Boolean,
    private val timestamp: Long
) : BaseAdapterItem(R.layout.row_reservation_date, day) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder {
        val view = inflater.inflate(layoutId, parent, false)
        // The tag is read at tap time, so a recycled view reports the day it was last bound to in
        // update.
        view.setOnClickListener { onItemClickListener.onItemClick(it.tag as String) }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun update(holder: RecyclerView.ViewHolder) {
        val context = holder.itemView.context
        // Must be set before the first tap, since the click listener casts this tag to String.
        holder.itemView.tag = day
        holder.itemView.isSelected = isSelected
        // Only the picked day gets the primary background; every other day is set back to white,
        // which clears a colour left on a recycled view.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, if (isSelected) R.color.colorPrimary else R.color.white))
        // The first true case wins, e.g. a picked day that is also today is drawn white on
        // primary.
        val textColor = ContextCompat.getColor(context, when {
            isSelected -> R.color.white
            isToday -> R.color.reservation_today
            isPast -> R.color.reservation_subtitle_other
            else -> R.color.colorDarkTxtEditField
        })
        holder.itemView.findViewById<TextView>(R.id.tvDay).apply { text = day; setTextColor(textColor) }
        holder.itemView.findViewById<TextView>(R.id.tvDayShort).apply { setText(dayShort); setTextColor(textColor) }
    }

    override fun stringRepresentation(): String = "$day $dayShort $isSelected $isToday $isPast $timestamp"
}
