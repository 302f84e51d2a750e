/*
 * Draws a whole ranking table inside one list item. update clears the row container and inflates
 * one row per title. Each row is paired by position with a subtitle and a list of metric cells,
 * and its name and cells are wired to the click listener. The show more line is wired once, when
 * the holder is built, to report this item's id; update only shows or hides it.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import draugiemgroup.mapon.R

/**
 * The ranking table: a row a driver or vehicle (title and subtitle, then its events per metric).
 * A tap on a row's name reports the row, one on a metric reports the row and that metric; with
 * showMore, a last line asks for the whole table.
 */
class DriversListItem(
    private val titles: List<String>,
    private val subtitles: List<String>,
    private val values: List<List<Pair<String, String>>>,
    private val isDriver: Boolean,
    private val listener: ClickListener,
    private val key: String,
    userId: Int,
    companyId: Int,
    private val showMore: Boolean
) : BaseAdapterItem(R.layout.row_drivers_list, Ids.get()) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}.apply {
            itemView.findViewById<View>(R.id.tvShowMore).setOnClickListener { onItemClickListener.onItemClick(Ids.get()) }
        }

    override fun update(holder: RecyclerView.ViewHolder) {
        val inflater = LayoutInflater.from(holder.itemView.context)
        val rows = holder.itemView.findViewById<LinearLayout>(R.id.llRows)
        // Old rows are removed first because a recycled holder still holds the rows of the item it
        // showed before.
        rows.removeAllViews()
        titles.forEachIndexed { position, title ->
            val row = inflater.inflate(R.layout.row_drivers_list_row, rows, false)
            row.findViewById<TextView>(R.id.tvTitle).text = title
            // Titles lead. A title with no subtitle or values at its position gets an empty
            // subtitle and no cells, and extra subtitles or values are ignored.
            row.findViewById<TextView>(R.id.tvSubtitle).text = subtitles.getOrNull(position)
            row.findViewById<View>(R.id.llName).setOnClickListener { listener.onItemClick(position, title) }
            val metrics = row.findViewById<LinearLayout>(R.id.llMetrics)
            // Each pair is an event id and its shown text; a tap on the cell reports the id.
            values.getOrNull(position)?.forEach { (eventId, text) ->
                val cell = inflater.inflate(R.layout.row_drivers_list_metric, metrics, false) as TextView
                cell.text = text
                cell.setOnClickListener { listener.onItemClick(position, title, eventId) }
                metrics.addView(cell)
            }
            rows.addView(row)
        }
        holder.itemView.findViewById<View>(R.id.tvShowMore).visibility = if (showMore) View.VISIBLE else View.GONE
    }

    /**
     * Built from key, isDriver and every field the table shows, so it changes whenever any of them
     * does.
     */
    override fun stringRepresentation(): String = "$key $isDriver $titles $subtitles $values $showMore"

    object Ids {
        fun get(): String = "DRIVERS_LIST"
    }

    interface ClickListener {
        fun onItemClick(position: Int, name: String)
        fun onItemClick(position: Int, name: String, eventId: String)
    }
}
