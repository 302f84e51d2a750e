/*
 * A single row with the id "EMPTY_STATE". Its Holder keeps the RecyclerView parent so update can
 * read the parent's height.
 */
package com.lanmenia.app.ui.behavior_detail.list.items

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/**
 * A list's empty state: an image, a title and an optional subtitle. With fullHeight it is as high
 * as the list, so it stands alone in the middle.
 */
class EmptyStateItem(
    @StringRes private val title: Int,
    @StringRes private val subtitle: Int?,
    @DrawableRes private val image: Int,
    private val fullHeight: Boolean = false
) : BaseAdapterItem(R.layout.row_empty_state, "EMPTY_STATE") {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        Holder(inflater.inflate(layoutId, parent, false), parent)

    override fun update(holder: RecyclerView.ViewHolder) {
        // Returns without doing anything for any other holder type, so the row stays unfilled.
        if (holder !is Holder) return
        // The parent's height is read at bind time, and it is 0 if the list hasn't been laid out
        // yet.
        holder.itemView.layoutParams.height = if (fullHeight) holder.parent.height else ViewGroup.LayoutParams.WRAP_CONTENT
        holder.itemView.findViewById<ImageView>(R.id.ivImage).setImageResource(image)
        holder.itemView.findViewById<TextView>(R.id.tvTitle).setText(title)
        val subtitleView = holder.itemView.findViewById<TextView>(R.id.tvSubtitle)
        // Visibility is set on every bind so a recycled row without a subtitle hides the old one.
        // The text changes only when there is a subtitle.
        subtitleView.visibility = if (subtitle == null) View.GONE else View.VISIBLE
        subtitle?.let { subtitleView.setText(it) }
    }

    /**
     * Keeps the parent that getViewHolder passes in.
     */
    class Holder(view: View, val parent: ViewGroup) : RecyclerView.ViewHolder(view)
}
