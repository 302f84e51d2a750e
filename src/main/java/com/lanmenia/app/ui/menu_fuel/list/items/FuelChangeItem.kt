/*
 * Renders one FuelChange into row_fuel_change. The item's id is carId, then "_", then the gmt
 * string, so two changes of one vehicle with the same gmt share an id.
 */
package com.lanmenia.app.ui.menu_fuel.list.items

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.listeners.FuelChangeListener
import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelChange
import draugiemgroup.mapon.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * One fuel change: its time in the user's zone and format, the vehicle, refill or drain and the
 * litres. A tap hands the change and its row to the listener.
 */
class FuelChangeItem(
    private val change: FuelChange,
    private val timeZone: TimeZone,
    private val timeFormat: String,
    private val listener: FuelChangeListener
) : BaseAdapterItem(R.layout.row_fuel_change, "${change.carId}_${change.gmt}") {

    /**
     * A plain holder; the tap is wired in update instead of through onItemClickListener.
     */
    override fun getViewHolder(inflater: LayoutInflater, parent: ViewGroup, onItemClickListener: BaseItemClickListener): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(layoutId, parent, false)) {}

    /**
     * The formatters are built on every bind, so a new timeFormat or zone takes effect without
     * cached state.
     */
    override fun update(holder: RecyclerView.ViewHolder) {
        val row = holder.itemView as RelativeLayout
        // The server time is read as UTC in this fixed pattern; parse throws ParseException for
        // any other shape.
        val gmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The same instant is then written in the user's zone with the caller's format.
        val time = SimpleDateFormat(timeFormat, Locale.getDefault()).also { it.timeZone = timeZone }
        row.findViewById<TextView>(R.id.tvTime).text = time.format(gmt.parse(change.gmt))
        row.findViewById<TextView>(R.id.tvCar).text = change.carNumber
        row.findViewById<TextView>(R.id.tvType).setText(if (change.isRefill) R.string.fuel_refill else R.string.fuel_drain)
        // %+ always prints a sign and .1 keeps one decimal: 12.34 shows "+12.3 l" and -5 shows
        // "-5.0 l", with the default locale's decimal mark.
        row.findViewById<TextView>(R.id.tvAmount).text = String.format(Locale.getDefault(), "%+.1f l", change.amount)
        row.findViewById<ImageView>(R.id.ivIcon).setImageResource(if (change.isRefill) R.drawable.ic_fuel_stop_green else R.drawable.ic_fuel_stop_red)
        // Set again on every bind, so a recycled row reports this change and not the one it showed
        // before.
        row.setOnClickListener { listener.onFuelChangeClick(change, row) }
    }
}
