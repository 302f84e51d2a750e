package com.lanmenia.app.ui.maintenance_detail.fragments.documents

import android.content.Context
import com.lanmenia.app.ui.maintenance.list.MaintenanceRowItem
import draugiemgroup.mapon.R

/** A document row: its title, the date it is valid till and, once past it, "expired". */
class DocumentItem(private val document: Document) : MaintenanceRowItem((document.id ?: -1).toString()) {

    override fun title(context: Context): CharSequence? = document.title

    override fun subtitle(context: Context): CharSequence? = document.validTill

    override fun value(context: Context): CharSequence? =
        if (document.expired == true) context.getString(R.string.maintenance_document_expired) else null

    override fun valueColor(): Int = R.color.colorTxtError
}
