package com.lanmenia.app.ui.maintenance.fragments.repairs.domain.adapter

import android.content.Context
import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.model.RepairCost
import com.lanmenia.app.ui.maintenance.list.MaintenanceRowItem
import java.util.Locale

/** A repair row: its title, the car and date, and the cost written for the user's language. */
class RepairCostItem(private val repairCost: RepairCost, val searchPhrase: String, private val language: String) :
    MaintenanceRowItem((repairCost.id ?: -1).toString()) {

    override fun title(context: Context): CharSequence? = repairCost.title

    override fun subtitle(context: Context): CharSequence? = listOfNotNull(repairCost.carNumber, repairCost.dateRepair).joinToString(" · ")

    override fun value(context: Context): CharSequence? = repairCost.cost?.let { String.format(Locale(language), "%.2f", it) }
}
