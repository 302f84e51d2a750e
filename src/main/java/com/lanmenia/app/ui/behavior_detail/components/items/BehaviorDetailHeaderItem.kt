/*
 * A single header row with the fixed id "HEADER", drawn in a plain ViewHolder that update fills
 * from the constructor values.
 */
package com.lanmenia.app.ui.behavior_detail.components.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.behavior_detail.domain.model.Overall
import draugiemgroup.mapon.R

/**
 * The detail's head: the driver's or vehicle's name and icon, what it drove with, its phone, and
 * on the right a count with its icon.
 */
class BehaviorDetailHeaderItem(
    private val title: String,
    private val icon: Int?,
    private val drivenCars: String,
    private val rightIcon: Int?,
    private val phone: String?,
    photo: String?,
    overall: Overall?,
    private val rightText: Int
) : BaseAdapterItem(R.layout.row_behavior_detail_header, "HEADER") {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        // Icons are set only when given. A null leaves whatever the layout, or a recycled view,
        // already shows.
        icon?.let { view.findViewById<ImageView>(R.id.ivIcon).setImageResource(it) }
        rightIcon?.let { view.findViewById<ImageView>(R.id.ivRightIcon).setImageResource(it) }
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvSubtitle).text = drivenCars
        view.findViewById<TextView>(R.id.tvPhone).apply {
            // The phone line is hidden for null or empty, so no blank line remains.
            text = phone
            visibility = if (phone.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // rightText is an Int, so it is turned into text first; passing the Int straight to
        // setText would look it up as a string resource instead.
        view.findViewById<TextView>(R.id.tvRightText).text = rightText.toString()
    }
}
