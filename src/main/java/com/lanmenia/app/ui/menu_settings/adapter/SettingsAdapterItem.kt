/*
 * Shows one SettingsItem in item_settings through RowHolder, using the item's id both as the
 * adapter id and as the id a tap reports.
 */
package com.lanmenia.app.ui.menu_settings.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.menu_settings.domain.model.SettingsItem
import draugiemgroup.mapon.R

class SettingsAdapterItem(private val item: SettingsItem) : BaseAdapterItem(R.layout.item_settings, item.id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener?): RecyclerView.ViewHolder =
        RowHolder.create(inflater, parent, onItemClickListener)

    /**
     * An empty subtitle makes bind hide the subtitle line, and an icon of 0 hides the icon.
     */
    override fun update(holder: RecyclerView.ViewHolder) {
        (holder as RowHolder).bind(item.id, item.title, item.subtitle, item.icon)
    }

    /**
     * id and icon are not part of this string; only title and subtitle are.
     */
    override fun stringRepresentation() = "${item.title}|${item.subtitle}"
}
