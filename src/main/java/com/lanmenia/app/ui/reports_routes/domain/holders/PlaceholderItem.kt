package com.lanmenia.app.ui.reports_routes.domain.holders

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener

/** Stands for a route whose vehicle is unknown; the list leaves it out, so it shows nothing. */
class PlaceholderItem : BaseAdapterItem(0, "PLACEHOLDER") {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View(parent.context)) {}

    override fun update(holder: RecyclerView.ViewHolder) {}
}
