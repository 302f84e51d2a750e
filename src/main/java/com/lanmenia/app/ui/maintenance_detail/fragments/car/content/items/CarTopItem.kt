package com.lanmenia.app.ui.maintenance_detail.fragments.car.content.items

import android.content.Context
import com.lanmenia.app.ui.maintenance.list.MaintenanceRowItem
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.CarTopData
import com.lanmenia.app.utils.DateUtil

/**
 * The top card: the car's number and model, its address, its state since when (the server's GMT
 * time shown in the user's zone), and the driver and fuel lines.
 */
class CarTopItem(private val data: CarTopData) : MaintenanceRowItem("CAR_TOP") {

    override fun title(context: Context): CharSequence? = data.title

    override fun subtitle(context: Context): CharSequence? = listOfNotNull(
        data.address,
        listOfNotNull(data.state, DateUtil.formatLocalDateTime(data.stateChange, data.tz)).joinToString(" · "),
        line(data.driverData),
        line(data.fuelData)
    ).joinToString("\n")

    private fun line(labelValue: Pair<String?, String?>): String? =
        labelValue.second?.let { value -> labelValue.first?.let { "$it: $value" } ?: value }
}
