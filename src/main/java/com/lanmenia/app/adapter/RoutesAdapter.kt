/*
 * Flattens a list of RouteParent days into one row list, where each day is followed by its child
 * routes only while its day key is in the expanded set. Rows are rebuilt, and the whole list is
 * redrawn, on every data change and every tap on a day. A row's layout id doubles as its view
 * type, so holders are inflated straight from it. Taps on child rows go to the Listener.
 */
package com.lanmenia.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.Route
import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.RouteParent
import com.lanmenia.app.utils.DateFormatter
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R
import java.util.Date

/**
 * The routes list: a row for each day, which a tap expands to its drives and stops, or collapses.
 * A tap on a drive or a stop goes to the listener.
 */
class RoutesAdapter(
    private val context: Context,
    private val loginManager: LoginManager,
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onRouteClick(route: Route)
    }

    private var parents: List<RouteParent> = emptyList()
    private val expanded = mutableSetOf<Long>()
    private var rows: List<Any> = emptyList()

    fun setData(parents: List<RouteParent>) {
        this.parents = parents
        // New data starts with every day collapsed, including days that were open before.
        expanded.clear()
        refresh()
    }

    private fun refresh() {
        // For example, parents A and B, with only A expanded and A holding two children, give the
        // rows [A, a1, a2, B].
        rows = parents.flatMap { listOf<Any>(it) + if (it.day in expanded) it.children else emptyList() }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The layout resource id serves as the view type, and onCreateViewHolder inflates it directly.
     */
    override fun getItemViewType(position: Int): Int =
        if (rows[position] is RouteParent) R.layout.row_route_parent else R.layout.row_route_child

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val view = holder.itemView
        val format = loginManager.dateTimeFormat()
        if (row is RouteParent) {
            view.text(R.id.tvRouteDay, DateFormatter.formatDate(Date(row.day), format))
            // Only non-stop children are counted as drives, and the day's distance is divided by
            // 1000 for the summary.
            view.text(R.id.tvRouteSummary, context.getString(R.string.routes_day_summary, row.children.count { !it.isStop() }, row.distance() / 1000))
            view.setOnClickListener {
                // remove returns false when the day was collapsed, so a single tap collapses an
                // open day or opens a closed one.
                if (!expanded.remove(row.day)) expanded.add(row.day)
                refresh()
            }
        } else if (row is Route) {
            // start and end are multiplied by 1000 because Date takes milliseconds, whereas day
            // goes to Date unchanged.
            view.text(R.id.tvRouteTime, DateFormatter.formatHour(Date(row.start * 1000), format) + " – " +
                    DateFormatter.formatHour(Date(row.end * 1000), format))
            // The span is end minus start, so for example a start of 3600 and an end of 5400 give
            // 1800.
            val duration = DateUtil.formatDuration((row.end - row.start).toInt())
            if (row.isStop()) {
                view.text(R.id.tvRouteTitle, context.getString(R.string.routes_stop, row.address.orEmpty()))
                view.text(R.id.tvRouteSubtitle, duration)
            } else {
                view.text(R.id.tvRouteTitle, "${row.startAddress.orEmpty()} → ${row.endAddress.orEmpty()}")
                // A missing start address, end address or driver is shown as empty text rather
                // than as "null".
                view.text(R.id.tvRouteSubtitle, context.getString(R.string.routes_drive, row.distance / 1000, duration, row.driver.orEmpty()))
            }
            view.setOnClickListener { listener.onRouteClick(row) }
        }
    }

    /**
     * Both row layouts must contain every id bound for them, because the looked-up view is used at
     * once.
     */
    private fun View.text(id: Int, text: String) {
        findViewById<TextView>(id).text = text
    }
}
