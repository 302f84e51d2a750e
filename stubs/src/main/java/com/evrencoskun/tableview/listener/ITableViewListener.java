// Stand-in for the table view library (com.evrencoskun.tableview), which is not served: headers and rows kept in step.
package com.evrencoskun.tableview.listener;

import android.support.v7.widget.RecyclerView;

/** Told when the table's headers or cells are pressed. */
public interface ITableViewListener {
    void onCellClicked(RecyclerView.ViewHolder cellView, int columnPosition, int rowPosition);

    void onCellLongPressed(RecyclerView.ViewHolder cellView, int columnPosition, int rowPosition);

    void onColumnHeaderClicked(RecyclerView.ViewHolder columnHeaderView, int columnPosition);

    void onColumnHeaderLongPressed(RecyclerView.ViewHolder columnHeaderView, int columnPosition);

    void onRowHeaderClicked(RecyclerView.ViewHolder rowHeaderView, int rowPosition);

    void onRowHeaderLongPressed(RecyclerView.ViewHolder rowHeaderView, int rowPosition);
}
