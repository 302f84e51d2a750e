package com.lanmenia.app.ui.reservations.domain.model

import com.lanmenia.app.ui.reservations.domain.table.model.CellModel
import com.lanmenia.app.ui.reservations.domain.table.model.ColumnHeaderModel
import com.lanmenia.app.ui.reservations.domain.table.model.RowHeaderModel

/** What the table shows: the vehicle rows, the hour header and one cell a row. */
class TableData(val rowHeaders: List<RowHeaderModel>, val columnHeaders: List<ColumnHeaderModel>, val cells: List<List<CellModel>>)
