/*
 * Shows a service as a row, with a null id turned into "-1" for the click id.
 */
package com.lanmenia.app.ui.maintenance.fragments.services.adapter

import android.content.Context
import com.lanmenia.app.ui.maintenance.fragments.services.model.Service
import com.lanmenia.app.ui.maintenance.list.MaintenanceRowItem
import draugiemgroup.mapon.R

/** A service row: its title, the car and due date, and its status; a tap reports the id. */
class ServiceItem(private val service: Service, val searchPhrase: String) : MaintenanceRowItem((service.id ?: -1).toString()) {

    override fun title(context: Context): CharSequence? = service.title

    /**
     * Missing parts are dropped, so a row may show only the number or only the date.
     */
    override fun subtitle(context: Context): CharSequence? = listOfNotNull(service.carNumber, service.dueDate).joinToString(" · ")

    override fun value(context: Context): CharSequence? = context.getString(
        when {
            // isDone of 1 wins over any status: status 2 with isDone 1 shows as done, not overdue;
            // any status other than 1, 2 or 3 shows as planned.
            service.isDone == 1 || service.status == 3 -> R.string.maintenance_status_done
            service.status == 2 -> R.string.maintenance_status_overdue
            service.status == 1 -> R.string.maintenance_status_soon
            else -> R.string.maintenance_status_planned
        }
    )

    /**
     * Only a not-done overdue service is coloured as an error.
     */
    override fun valueColor(): Int = if (service.isDone != 1 && service.status == 2) R.color.colorTxtError else super.valueColor()
}
