/*
 * Renders one car's route summary as a row in a RecyclerView list and decides whether that row
 * matches a search. getViewHolder inflates the row and creates RouteItemViewHolder, and update
 * hands all of the item's data to bind. bind fills in the car name, label, drivers, distance,
 * driving and stopped times and average fuel, choosing source icons and highlighting the search
 * phrase. containsSearchPhrase compares a phrase with car name, label and driver text, which are
 * normalized lazily once per item. stringRepresentation joins the shown values, so a change in any
 * of them gives a different string.
 */
package com.lanmenia.app.ui.reports_routes.domain.holders

import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanmenia.app.ViewIds
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.interfaces.ContainerClickListener
import com.lanmenia.app.ui.reports_routes.domain.model.ReportRoute
import com.lanmenia.app.utils.CarIconMapper
import com.lanmenia.app.utils.DateUtil
import com.lanmenia.app.utils.FuelUtils
import com.lanmenia.app.utils.NumberUtils
import com.lanmenia.app.utils.SearchUtils
import com.lanmenia.app.utils.bindView
import draugiemgroup.mapon.R
import java.text.DecimalFormat

/**
 * The key passed to BaseAdapterItem is a fixed prefix plus carId. The phrase field is what bind
 * highlights, not what containsSearchPhrase filters by.
 */
class ReportRouteItem(
    private val routeInfo: ReportRoute,
    private val carName: String,
    private val carLabel: String,
    private val drivers: List<String>,
    private val useKilometers: Boolean,
    private val distanceMetric: String,
    private val volumeMetric: String,
    private val icon: String,
    private val phrase: String,
    private val clickListener: ContainerClickListener
) : BaseAdapterItem(R.layout.row_report_route_item, "REPORT_ROUTE_ITEM_${routeInfo.carId}") {

    /**
     * Drivers are joined with no separator, so a search can match across two names: ["Ann", "Bo"]
     * becomes "AnnBo", which contains "nB". The value is built on the first search and reused
     * after that.
     */
    private val driversNormalized: String by lazy {
        val builder = StringBuilder()
        for (driver in drivers) {
            builder.append(driver)
        }
        SearchUtils.normalize(builder.toString())
    }

    private val carNameNormalized: String by lazy {
        SearchUtils.normalize(carName)
    }

    private val carLabelNormalized: String by lazy {
        SearchUtils.normalize(carLabel)
    }

    override fun getViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        onItemClickListener: BaseItemClickListener
    ): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. Row clicks go
        // through the constructor's clickListener.
        val view = inflater.inflate(layoutId, parent, false)
        return RouteItemViewHolder(view, clickListener)
    }

    /**
     * Values are appended with no separators, and the string includes phrase, avgFuel, distance
     * and timeDriven. A new search phrase or new figures therefore change the result.
     */
    override fun stringRepresentation(): String {
        val builder = StringBuilder()
        builder.append("REPORT_ROUTE_ITEM_")
        builder.append(carName)
        builder.append(carLabel)
        for (driver in drivers) {
            builder.append(driver)
        }
        builder.append(phrase)
        builder.append(routeInfo.avgFuel)
        builder.append(routeInfo.distance)
        builder.append(routeInfo.timeDriven)
        return builder.toString()
    }

    /**
     * Holders of any other type are left unchanged.
     */
    override fun update(holder: RecyclerView.ViewHolder) {
        if (holder is RouteItemViewHolder) {
            holder.bind(
                routeInfo,
                carName,
                carLabel,
                drivers,
                useKilometers,
                distanceMetric,
                volumeMetric,
                icon,
                phrase
            )
        }
    }

    /**
     * A blank phrase matches every item. This parameter shadows the phrase field. It is not
     * normalized here, while the texts it is compared with are, so the caller must pass it in
     * normalized form for accented input to match.
     */
    fun containsSearchPhrase(phrase: String): Boolean {
        if (phrase.isBlank()) return true

        val driversContains = driversNormalized.contains(phrase, ignoreCase = true)
        val carNameContains = carNameNormalized.contains(phrase, ignoreCase = true)
        val carLabelContains = carLabelNormalized.contains(phrase, ignoreCase = true)

        return driversContains || carNameContains || carLabelContains
    }

    class RouteItemViewHolder(itemView: View, val clickListener: ContainerClickListener) :
        RecyclerView.ViewHolder(itemView) {

        private val carIcon: ImageView by bindView(R.id.carIcon)
        private val tvCarName: TextView by bindView(R.id.tvCarName)
        private val tvDrivers: TextView by bindView(R.id.tvDrivers)
        private val tvDistanceValue: TextView by bindView(R.id.tvDistanceValue)
        /**
         * This view is looked up right away with findViewById and a ViewIds id, while the others
         * are bound by delegate.
         */
        private val tvDistanceSecondaryValue =
            itemView.findViewById<TextView>(ViewIds.tvDistanceSecondaryValue)
        private val tvDrivingValue: TextView by bindView(R.id.tvDrivingValue)
        private val tvStoppedValue: TextView by bindView(R.id.tvStoppedValue)
        private val tvFuelValue: TextView by bindView(R.id.tvFuelValue)
        private val rlDrivers: View by bindView(R.id.rlDrivers)
        private val tvCarLabel: TextView by bindView(R.id.tvCarLabel)
        private val itemLayout: View by bindView(R.id.llMain)
        private val llClickable: View by bindView(R.id.llClickable)
        private val tvFuelUnit: TextView by bindView(R.id.tvFuelUnit)

        /**
         * Holders are recycled, so the click handler set once in init reads this field, which
         * bind rewrites for every row it shows.
         */
        var id = ""

        init {
            // The listener is set only once per holder and reads id when it is clicked, so it
            // always reports the row that was bound last.
            llClickable.setOnClickListener { view -> clickListener.onContainerClick(id, view) }
        }

        fun bind(
            routeInfo: ReportRoute,
            carName: String,
            carLabel: String,
            drivers: List<String>,
            useKilometers: Boolean,
            distanceMetric: String,
            volumeMetric: String,
            icon: String,
            phrase: String
        ) {
            val context = itemView.context
            id = routeInfo.carId.toString()
            tvCarName.text = formatLine(carName, phrase)
            tvCarLabel.text = formatLine(carLabel, phrase)
            val avgFuel = routeInfo.avgFuel
            // first is the value text (or "-"), and second is the unit shown in tvFuelUnit.
            val fuelAvgResult = FuelUtils.formatAvgFuel(avgFuel, distanceMetric, volumeMetric, context)
            tvFuelUnit.text = fuelAvgResult.second

            // Driver names are joined with ", ". The row is hidden only when the joined text is
            // blank: [" "] hides it, but ["", ""] gives ", " and is shown.
            if (drivers.isNotEmpty()) {
                val builder = StringBuilder()
                for (index in drivers.indices) {
                    if (index != 0) builder.append(", ")
                    builder.append(drivers[index])
                }
                if (!builder.isBlank()) {
                    rlDrivers.visibility = View.VISIBLE
                    tvDrivers.text = formatLine(builder.toString(), phrase)
                } else {
                    rlDrivers.visibility = View.GONE
                }
            } else {
                rlDrivers.visibility = View.GONE
            }

            // A positive CAN distance takes the main slot, and GPS goes in the secondary slot only
            // when it is positive too. With no CAN, GPS takes the main slot and the secondary slot
            // is hidden. With neither, "-" is shown with no icon. Every branch sets both views
            // because holders are recycled and would otherwise keep old values.
            if (routeInfo.distanceCAN > 0) {
                tvDistanceValue.text = formatDistance(routeInfo.distanceCAN.toString(), useKilometers)
                // From API 17 the relative setter puts the icon at the start side, which follows
                // RTL layouts. Older versions fall back to the left side.
                if (Build.VERSION.SDK_INT >= 17)
                    tvDistanceValue.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(context, R.drawable.ic_src_can), null, null, null
                    )
                else
                    tvDistanceValue.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(context, R.drawable.ic_src_can), null, null, null
                    )
                if (routeInfo.distanceGPS > 0) {
                    tvDistanceSecondaryValue.visibility = View.VISIBLE
                    tvDistanceSecondaryValue.text = formatDistance(
                        routeInfo.distanceGPS.toString(),
                        useKilometers
                    )
                    if (Build.VERSION.SDK_INT >= 17)
                        tvDistanceSecondaryValue.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(context, R.drawable.ic_src_gps),
                            null,
                            null,
                            null
                        )
                    else
                        tvDistanceSecondaryValue.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(context, R.drawable.ic_src_gps),
                            null,
                            null,
                            null
                        )
                } else {
                    tvDistanceSecondaryValue.visibility = View.GONE
                }
            } else {
                tvDistanceSecondaryValue.visibility = View.GONE
                if (routeInfo.distanceGPS > 0) {
                    tvDistanceValue.text = formatDistance(routeInfo.distanceGPS.toString(), useKilometers)
                    if (Build.VERSION.SDK_INT >= 17)
                        tvDistanceValue.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(context, R.drawable.ic_src_gps), null, null, null
                        )
                    else
                        tvDistanceValue.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(context, R.drawable.ic_src_gps), null, null, null
                        )
                } else {
                    // The icon is cleared so that a recycled holder does not keep the CAN or GPS
                    // icon of an earlier row.
                    tvDistanceValue.text = "-"
                    if (Build.VERSION.SDK_INT >= 17)
                        tvDistanceValue.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null
                        )
                    else
                        tvDistanceValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
            }

            tvDrivingValue.text = DateUtil.formatDuration(routeInfo.timeDriven)
            tvStoppedValue.text = DateUtil.formatDuration(routeInfo.timeStopped)

            tvFuelValue.text = fuelAvgResult.first
            // An icon appears only when there is a fuel value and its source is exactly "can" or
            // "dut". Any other source, or a "-" value, clears the icon.
            val fuelIconRes =
                if (fuelAvgResult.first == "-" || routeInfo.avgFuelSource.isBlank()) null else
                    when (routeInfo.avgFuelSource) {
                        "can" -> R.drawable.ic_src_can
                        "dut" -> R.drawable.ic_src_bar
                        else -> null
                    }
            if (fuelIconRes != null) {
                tvFuelValue.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(context, fuelIconRes), null, null, null
                )
            } else {
                tvFuelValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }

            val iconRes = CarIconMapper.getIconResource(icon)
            carIcon.setImageResource(iconRes)
            carIcon.visibility = View.VISIBLE

            // The transition name is carId, which ties this row's layout to any shared-element
            // transition that uses the same name.
            ViewCompat.setTransitionName(itemLayout, routeInfo.carId.toString())
        }

        /**
         * The match is found in the normalized text, but the span is applied to the original text
         * at the same position. The range check stops setSpan from going past the original's end
         * if normalization changes the length. Only the first match is highlighted. Example: for
         * "Riga" and "ig", index is 1 and the end is 3, so "ig" is shaded. An empty phrase gives a
         * zero-length span at 0, which shows nothing.
         */
        fun formatLine(text: String, phrase: String): SpannableString {
            val normalizedText = SearchUtils.normalize(text)
            val normalizedPhrase = SearchUtils.normalize(phrase)
            val spannable = SpannableString(text)
            if (normalizedText.contains(normalizedPhrase, ignoreCase = true)) {
                val normalizedTextLower = normalizedText.toLowerCase()
                val phraseLower = normalizedPhrase.toLowerCase()
                val index = normalizedTextLower.indexOf(phraseLower)
                val endReplace = index + normalizedPhrase.length
                if (index >= 0 && endReplace <= text.length) {
                    spannable.setSpan(
                        BackgroundColorSpan(
                            ContextCompat.getColor(
                                this.itemView.context,
                                R.color.search_green
                            )
                        ),
                        index,
                        endReplace,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            return spannable
        }

        /**
         * The distance is taken as kilometres and divided by KM_IN_MILE when miles are chosen.
         * "#.#" shows at most one decimal with the default locale's symbols, so 12.34 km becomes
         * "12.3" and 12.0 becomes "12", followed by the unit. A blank input, or a
         * NumberFormatException while parsing, returns an empty string.
         */
        private fun formatDistance(distance: String, useKilometers: Boolean): String {
            if (distance.isNotBlank()) {
                try {
                    var distanceValue = NumberUtils.parseDouble(distance)
                    val measurement = if (!useKilometers) {
                        // kilometres to miles
                        distanceValue /= FuelUtils.KM_IN_MILE
                        itemView.context.getString(R.string.unit_distance_mile)
                    } else {
                        itemView.context.getString(R.string.unit_distance_kilometer)
                    }
                    val format = DecimalFormat("#.#")
                    return "${format.format(distanceValue)} $measurement"
                } catch (e: NumberFormatException) {
                }
            }
            return ""
        }
    }

}
