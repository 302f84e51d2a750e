/*
 * Binds one alert into a row_car_alert row: its type name, text, date and hour, and driver name.
 * The item's id is the alert's id, which is how the adapter tells rows apart.
 */
package com.lanmenia.app.ui.car_detail.tabs.alerts

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.utils.DateFormatter
import draugiemgroup.mapon.R
import java.util.Date
import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.List as Alert

/** One alert of the car: what happened, when, and who drove. */
class AlertItem(private val alert: Alert, private val dateTimeFormat: Pair<String, String>) :
    BaseAdapterItem(R.layout.row_car_alert, alert.id) {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        // datetime is in epoch seconds, so 1 becomes 1000 ms for Date.
        val date = Date(alert.datetime * 1000)
        holder.itemView.findViewById<TextView>(R.id.tvAlertTitle).text = alert.typename
        holder.itemView.findViewById<TextView>(R.id.tvAlertText).text = alert.text
        // The date and the hour are formatted separately with the user's pair of formats and
        // joined by a space.
        holder.itemView.findViewById<TextView>(R.id.tvAlertTime).text =
            "${DateFormatter.formatDate(date, dateTimeFormat)} ${DateFormatter.formatHour(date, dateTimeFormat)}"
        holder.itemView.findViewById<TextView>(R.id.tvAlertDriver).text = alert.driverName
    }

    /**
     * The string covers id, time and text, so two alerts that differ in any of these give
     * different strings.
     */
    override fun stringRepresentation(): String = "${alert.id} ${alert.datetime} ${alert.text}"
}
