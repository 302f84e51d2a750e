/*
 * Shows one stop as a list row bound from a RouteStopItemData, and hands a tap, with the stop's id
 * and the tapped row's view, to the container click listener, which the detail view model uses to
 * open the stop on the map. The item's adapter key is "STOP_" plus the stop's id.
 */
package com.lanmenia.app.ui.reports_routes_detail.domain.holders

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.interfaces.ContainerClickListener
import com.lanmenia.app.ui.reports_routes_detail.domain.model.RouteStopItemData
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R
import java.text.SimpleDateFormat
import java.util.Locale

/** One stop: its address, when the vehicle stood there and for how long. A tap opens it on the map. */
class RouteStopItem(private val stop: RouteStopItemData, private val clickListener: ContainerClickListener) :
    BaseAdapterItem(R.layout.row_route_stop, "STOP_${stop.id}") {

    /**
     * The holder is an empty anonymous ViewHolder; all binding happens in update, and the
     * adapter's item click listener is not used.
     */
    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        val parse = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // start and end must match the pattern above, or parse throws; the start keeps its day and
        // the end only its time, so a stop from 08:15 to 09:40 reads "dd.MM. 08:15 - 09:40".
        val from = SimpleDateFormat("dd.MM. HH:mm", Locale.getDefault()).format(parse.parse(stop.start))
        val till = SimpleDateFormat("HH:mm", Locale.getDefault()).format(parse.parse(stop.end))
        view.findViewById<TextView>(R.id.tvAddress).text = stop.address
        view.findViewById<TextView>(R.id.tvStopTime).text = "$from - $till"
        view.findViewById<TextView>(R.id.tvStopDuration).text = DateUtil.formatDuration(stop.duration)
        // The listener is set again on every bind, so a recycled row reports the stop it currently
        // shows.
        view.setOnClickListener { clickListener.onContainerClick(stop.id, it) }
    }

    override fun stringRepresentation(): String = "STOP_${stop.id} ${stop.address} ${stop.start} ${stop.end}"
}
