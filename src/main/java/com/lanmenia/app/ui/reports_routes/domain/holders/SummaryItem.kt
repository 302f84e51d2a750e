/*
 * Fills row_report_summary from SummaryData and converts units at bind time, so the data stays in
 * kilometres and litres. The item id is fixed, so a list should hold only one summary.
 */
package com.lanmenia.app.ui.reports_routes.domain.holders

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.reports_routes.domain.model.SummaryData
import com.lanmenia.app.utils.DateUtil
import com.lanmenia.app.utils.FuelUtils
import draugiemgroup.mapon.R
import java.text.DecimalFormat

/** The report's totals: distance (in miles when imperial), driving time, fuel in the fuel unit, vehicles. */
class SummaryItem(private val data: SummaryData, private val isImperial: Boolean, private val fuelUnit: String) :
    BaseAdapterItem(R.layout.row_report_summary, "SUMMARY") {

    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    override fun update(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        // "#.#" keeps at most one decimal and drops a trailing zero: 12.0 shows "12" and 12.34
        // shows "12.3".
        val format = DecimalFormat("#.#")
        // Kilometres are divided by FuelUtils.KM_IN_MILE only when imperial is set.
        val distance = if (isImperial) data.distance / FuelUtils.KM_IN_MILE else data.distance
        val distanceUnit = view.context.getString(if (isImperial) R.string.unit_distance_mile else R.string.unit_distance_kilometer)
        // Only the exact string "gal" converts; any other unit shows the litre value labelled with
        // that unit.
        val fuel = if (fuelUnit == "gal") data.fuel / FuelUtils.LITRES_IN_GALLON else data.fuel
        view.findViewById<TextView>(R.id.tvSummaryDistance).text = "${format.format(distance)} $distanceUnit"
        view.findViewById<TextView>(R.id.tvSummaryDriving).text = DateUtil.formatDuration(data.drivenTime)
        view.findViewById<TextView>(R.id.tvSummaryFuel).text = "${format.format(fuel)} $fuelUnit"
        view.findViewById<TextView>(R.id.tvSummaryVehicles).text = data.count.toString()
    }

    /**
     * Holds the raw values and both unit choices, so a change in any of them changes the string.
     */
    override fun stringRepresentation(): String = "SUMMARY ${data.distance} ${data.drivenTime} ${data.fuel} ${data.count} $isImperial $fuelUnit"
}
