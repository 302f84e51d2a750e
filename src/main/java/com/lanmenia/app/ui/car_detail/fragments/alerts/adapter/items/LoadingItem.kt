/*
 * A content-free placeholder row for paged lists. Every instance shares one id, so a list can
 * remove the row by that id once its page arrives.
 */
package com.lanmenia.app.ui.car_detail.fragments.alerts.adapter.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/** The row at the end of a paged list while its next page loads. */
class LoadingItem : BaseAdapterItem(R.layout.row_loading, ID) {

    /**
     * The holder only inflates row_loading, and update binds nothing.
     */
    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {}

    /**
     * The constant id keeps all loading rows equal for comparisons.
     */
    override fun stringRepresentation(): String = ID

    companion object {
        private const val ID = "LOADING"

        @JvmStatic
        fun getId(): String = ID
    }
}
