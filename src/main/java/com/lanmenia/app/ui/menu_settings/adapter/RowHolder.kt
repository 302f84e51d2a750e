package com.lanmenia.app.ui.menu_settings.adapter

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/**
 * A row of item_settings, the settings, more and alert lists' row: icon, title, subtitle, count
 * and toggle, each shown only when bound. A tap reports the bound item's id.
 */
class RowHolder(view: View, listener: BaseItemClickListener?) : RecyclerView.ViewHolder(view) {
    val icon: ImageView = view.findViewById(R.id.ivIcon)
    val title: TextView = view.findViewById(R.id.tvTitle)
    val subtitle: TextView = view.findViewById(R.id.tvSubtitle)
    val count: TextView = view.findViewById(R.id.tvCount)
    val toggle: SwitchCompat = view.findViewById(R.id.swToggle)
    private var boundId: String? = null

    init {
        view.setOnClickListener { boundId?.let { listener?.onItemClick(it) } }
    }

    fun bind(id: String, titleText: CharSequence, subtitleText: CharSequence? = null, iconRes: Int = 0) {
        boundId = id
        title.text = titleText
        subtitle.text = subtitleText
        subtitle.visibility = if (subtitleText.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (iconRes != 0) icon.setImageResource(iconRes)
        icon.visibility = if (iconRes != 0) View.VISIBLE else View.GONE
        count.visibility = View.GONE
        toggle.setOnCheckedChangeListener(null)
        toggle.visibility = View.GONE
    }

    /** Shows the toggle in this state; the listener hears only the user's changes. */
    fun bindToggle(checked: Boolean, onChange: (Boolean) -> Unit) {
        toggle.visibility = View.VISIBLE
        toggle.isChecked = checked
        toggle.setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
    }

    companion object {
        fun create(inflater: LayoutInflater, parent: ViewGroup, listener: BaseItemClickListener?) =
            RowHolder(inflater.inflate(R.layout.item_settings, parent, false), listener)
    }
}
