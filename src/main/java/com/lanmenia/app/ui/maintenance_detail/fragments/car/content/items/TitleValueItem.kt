/*
 * Spec row of the vehicle card; its row id is built from the label, as SPEC_null when the label is
 * null.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.car.content.items

import android.content.Context
import com.lanmenia.app.ui.maintenance.list.MaintenanceRowItem

/** A spec row: its label and its value. */
class TitleValueItem(private val value: String, private val title: String?) : MaintenanceRowItem("SPEC_$title") {

    override fun title(context: Context): CharSequence? = title

    override fun value(context: Context): CharSequence? = value
}
