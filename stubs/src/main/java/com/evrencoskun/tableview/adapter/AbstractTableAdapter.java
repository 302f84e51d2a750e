// Stand-in for the table view library (com.evrencoskun.tableview), which is not served: headers and rows kept in step.
package com.evrencoskun.tableview.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import com.evrencoskun.tableview.TableView;
import java.util.ArrayList;
import java.util.List;

/**
 * The table's content: column headers, row headers and a list of cells for each row. Subclasses make and fill the
 * holders; a row header press is reported to the table's listener.
 */
public abstract class AbstractTableAdapter<CH, RH, C> {

    private List<CH> columnHeaders = new ArrayList<>();
    private List<RH> rowHeaders = new ArrayList<>();
    private List<List<C>> cells = new ArrayList<>();
    private TableView tableView;

    public abstract RecyclerView.ViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindColumnHeaderViewHolder(RecyclerView.ViewHolder holder, CH columnHeader, int columnPosition);

    public abstract RecyclerView.ViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindRowHeaderViewHolder(RecyclerView.ViewHolder holder, RH rowHeader, int rowPosition);

    public abstract RecyclerView.ViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindCellViewHolder(RecyclerView.ViewHolder holder, C cell, int columnPosition, int rowPosition);

    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    public TableView getTableView() {
        return tableView;
    }

    public void setAllItems(List<CH> columnHeaders, List<RH> rowHeaders, List<List<C>> cells) {
        this.columnHeaders = new ArrayList<>(columnHeaders);
        this.rowHeaders = new ArrayList<>(rowHeaders);
        this.cells = new ArrayList<>(cells);
        columnHeaderAdapter.notifyDataSetChanged();
        rowHeaderAdapter.notifyDataSetChanged();
        rowsAdapter.notifyDataSetChanged();
    }

    public final RecyclerView.Adapter<RecyclerView.ViewHolder> columnHeaderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = onCreateColumnHeaderViewHolder(parent, viewType);
            // Only plain clicks reach the listener here; header long presses are never reported,
            // unlike the library, which calls onColumnHeaderLongPressed and
            // onRowHeaderLongPressed.
            holder.itemView.setOnClickListener(v -> {
                if (tableView.getTableViewListener() != null) {
                    tableView.getTableViewListener().onColumnHeaderClicked(holder, holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            onBindColumnHeaderViewHolder(holder, columnHeaders.get(position), position);
        }

        @Override
        public int getItemCount() {
            return columnHeaders.size();
        }
    };

    public final RecyclerView.Adapter<RecyclerView.ViewHolder> rowHeaderAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = onCreateRowHeaderViewHolder(parent, viewType);
            holder.itemView.setOnClickListener(v -> {
                if (tableView.getTableViewListener() != null) {
                    tableView.getTableViewListener().onRowHeaderClicked(holder, holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            onBindRowHeaderViewHolder(holder, rowHeaders.get(position), position);
        }

        @Override
        public int getItemCount() {
            return rowHeaders.size();
        }
    };

    /** One item a row: a sideways list of that row's cells. */
    public final RecyclerView.Adapter<RecyclerView.ViewHolder> rowsAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView row = new RecyclerView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int rowPosition = position;
            ((RecyclerView) holder.itemView).setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    // Cell holders get no click listener in this stub, so a cell press never
                    // reaches the table listener's onCellClicked as it does in the library.
                    return onCreateCellViewHolder(parent, viewType);
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder cellHolder, int column) {
                    onBindCellViewHolder(cellHolder, cells.get(rowPosition).get(column), column, rowPosition);
                }

                @Override
                public int getItemCount() {
                    return cells.get(rowPosition).size();
                }
            });
        }

        @Override
        public int getItemCount() {
            return cells.size();
        }
    };
}
