/*
 * Binds the table library's three view kinds: one column header holding all the hour labels, a row
 * header for each vehicle or separator, and one cell a row whose drawing and touches go to
 * TableCellHandler. Every cell holder gets the same listener, so all table gestures reach one
 * place.
 */
package com.lanmenia.app.ui.reservations.domain.table

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evrencoskun.tableview.adapter.AbstractTableAdapter
import com.lanmenia.app.ui.reservations.domain.table.cell.TableCellHandler
import com.lanmenia.app.ui.reservations.domain.table.model.CellModel
import com.lanmenia.app.ui.reservations.domain.table.model.ColumnHeaderModel
import com.lanmenia.app.ui.reservations.domain.table.model.RowHeaderCar
import com.lanmenia.app.ui.reservations.domain.table.model.RowHeaderModel
import com.lanmenia.app.utils.CarIconMapper
import draugiemgroup.mapon.R

/** The bookings table: the hours over a day's width, a vehicle a row, and each row's day drawn by a ReservationsCellView. */
class TableAdapter(private val context: Context, private val listener: TableCellHandler.Listener) :
    AbstractTableAdapter<ColumnHeaderModel, RowHeaderModel, CellModel>() {

    private val inflater = LayoutInflater.from(context)

    override fun onCreateColumnHeaderViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(R.layout.table_column_header, parent, false)) {}

    override fun onBindColumnHeaderViewHolder(holder: RecyclerView.ViewHolder, columnHeader: ColumnHeaderModel, columnPosition: Int) {
        // The header layout's root must be a LinearLayout; it is emptied first so a rebound header
        // loses its earlier labels.
        val labels = holder.itemView as LinearLayout
        labels.removeAllViews()
        // Each label gets zero width and weight 1, so the labels split the header evenly, e.g. 24
        // labels take a twenty-fourth each.
        columnHeader.labels.forEach { label ->
            labels.addView(TextView(context).apply { text = label }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    override fun onCreateRowHeaderViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(inflater.inflate(R.layout.table_row_header, parent, false)) {}

    override fun onBindRowHeaderViewHolder(holder: RecyclerView.ViewHolder, rowHeader: RowHeaderModel, rowPosition: Int) {
        // Anything that is not a RowHeaderCar, such as a separator, shows no icon and empty texts.
        val car = rowHeader as? RowHeaderCar
        holder.itemView.findViewById<ImageView>(R.id.ivCarIcon).apply {
            // INVISIBLE rather than GONE keeps the icon's space, so the texts line up with those
            // of vehicle rows.
            visibility = if (car == null) View.INVISIBLE else View.VISIBLE
            setImageResource(CarIconMapper.getIconResource(car?.icon))
        }
        holder.itemView.findViewById<TextView>(R.id.tvPlates).text = car?.plates.orEmpty()
        holder.itemView.findViewById<TextView>(R.id.tvLabel).text = car?.label.orEmpty()
    }

    override fun onCreateCellViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        TableCellHandler(inflater.inflate(R.layout.table_cell, parent, false), listener)

    /**
     * Every cell holder comes from onCreateCellViewHolder, so this cast holds.
     */
    override fun onBindCellViewHolder(holder: RecyclerView.ViewHolder, cell: CellModel, columnPosition: Int, rowPosition: Int) {
        (holder as TableCellHandler).bind(cell)
    }
}
