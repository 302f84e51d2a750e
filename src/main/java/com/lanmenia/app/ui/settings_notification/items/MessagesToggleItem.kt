/*
 * A settings row with a toggle; each user change goes into this item first and then to the
 * listener.
 */
package com.lanmenia.app.ui.settings_notification.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.interfaces.ToggleListener
import com.lanmenia.app.ui.menu_settings.adapter.RowHolder
import draugiemgroup.mapon.R

/** A row with a title and a toggle; the listener hears the user's changes. */
class MessagesToggleItem(id: String, private val title: String, private var checked: Boolean, private val listener: ToggleListener) :
    BaseAdapterItem(R.layout.item_settings, id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
        RowHolder.create(inflater, parent, onItemClickListener)

    override fun update(holder: RecyclerView.ViewHolder) {
        (holder as RowHolder).bind(itemId, title)
        holder.bindToggle(checked) {
            // Kept on the item so that when the row is bound again, after scrolling for example,
            // the switch shows the user's last choice rather than the starting value.
            checked = it
            listener.onCheckedChanged(it)
        }
    }
}
