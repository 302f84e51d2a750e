/*
 * A tappable settings row: RowHolder draws the title and subtitle and reports taps with this
 * item's id through the listener passed to getViewHolder; TypeItem reuses the class unchanged.
 */
package com.lanmenia.app.ui.settings_notification.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.menu_settings.adapter.RowHolder
import draugiemgroup.mapon.R

/** A row with a title and a subtitle that opens something on a tap. */
open class AlertsItem(id: String, private val title: String, private val subtitle: String) : BaseAdapterItem(R.layout.item_settings, id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
        RowHolder.create(inflater, parent, onItemClickListener)

    override fun update(holder: RecyclerView.ViewHolder) {
        (holder as RowHolder).bind(itemId, title, subtitle)
    }

    /**
     * Title and subtitle joined by a bar, e.g. "Sound|Default"; only these two texts enter it.
     */
    override fun stringRepresentation() = "$title|$subtitle"
}
