// Stand-in for the table view library (com.evrencoskun.tableview), which is not served: headers and rows kept in step.
package com.evrencoskun.tableview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.listener.ITableViewListener;
import com.evrencoskun.tableview.listener.scroll.HorizontalRecyclerViewListener;

/**
 * A table: column headers along the top, row headers down the left, and a list of rows of cells that scroll up and
 * down with the row headers and sideways with the column headers.
 */
public class TableView extends FrameLayout {

    /**
     * Header sizes are fixed in this stub, and attrs only reach FrameLayout, unlike the library's
     * TableView, which reads row header width and column header height from its own layout
     * attributes.
     */
    private static final int ROW_HEADER_WIDTH_DP = 120;
    private static final int COLUMN_HEADER_HEIGHT_DP = 32;

    private final RecyclerView columnHeaderRecyclerView;
    private final RecyclerView rowHeaderRecyclerView;
    private final RecyclerView cellRecyclerView;
    private final HorizontalRecyclerViewListener horizontalRecyclerViewListener;
    private ITableViewListener tableViewListener;
    private boolean hasFixedWidth;
    private boolean ignoreSelectionColors;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int rowHeaderWidth = px(ROW_HEADER_WIDTH_DP);
        int columnHeaderHeight = px(COLUMN_HEADER_HEIGHT_DP);
        columnHeaderRecyclerView = list(LinearLayoutManager.HORIZONTAL, LayoutParams.MATCH_PARENT, columnHeaderHeight, rowHeaderWidth, 0);
        rowHeaderRecyclerView = list(LinearLayoutManager.VERTICAL, rowHeaderWidth, LayoutParams.MATCH_PARENT, 0, columnHeaderHeight);
        cellRecyclerView = list(LinearLayoutManager.VERTICAL, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, rowHeaderWidth, columnHeaderHeight);
        horizontalRecyclerViewListener = new HorizontalRecyclerViewListener(this);
        columnHeaderRecyclerView.addOnScrollListener(horizontalRecyclerViewListener);
        rowHeaderRecyclerView.addOnScrollListener(verticalSync);
        cellRecyclerView.addOnScrollListener(verticalSync);
    }

    private int px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private RecyclerView list(int orientation, int width, int height, int left, int top) {
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext(), orientation, false));
        LayoutParams params = new LayoutParams(width, height);
        params.setMargins(left, top, 0, 0);
        addView(list, params);
        return list;
    }

    /** Scrolls the row headers with the rows and the rows with the row headers. */
    private final RecyclerView.OnScrollListener verticalSync = new RecyclerView.OnScrollListener() {
        private boolean syncing;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (syncing || dy == 0) return;
            syncing = true;
            (recyclerView == cellRecyclerView ? rowHeaderRecyclerView : cellRecyclerView).scrollBy(0, dy);
            syncing = false;
        }
    };

    public <CH, RH, C> void setAdapter(AbstractTableAdapter<CH, RH, C> adapter) {
        adapter.setTableView(this);
        columnHeaderRecyclerView.setAdapter(adapter.columnHeaderAdapter);
        rowHeaderRecyclerView.setAdapter(adapter.rowHeaderAdapter);
        cellRecyclerView.setAdapter(adapter.rowsAdapter);
    }

    public void setHasFixedWidth(boolean hasFixedWidth) {
        this.hasFixedWidth = hasFixedWidth;
        cellRecyclerView.setHasFixedSize(hasFixedWidth);
    }

    /**
     * The flag is only stored; this stub draws no selection colours at all, whereas the library
     * colours selected cells and headers unless this flag is set.
     */
    public void setIgnoreSelectionColors(boolean ignoreSelectionColors) {
        this.ignoreSelectionColors = ignoreSelectionColors;
    }

    public void setTableViewListener(ITableViewListener listener) {
        tableViewListener = listener;
    }

    public ITableViewListener getTableViewListener() {
        return tableViewListener;
    }

    public RecyclerView getCellRecyclerView() {
        return cellRecyclerView;
    }

    public RecyclerView getColumnHeaderRecyclerView() {
        return columnHeaderRecyclerView;
    }

    public RecyclerView getRowHeaderRecyclerView() {
        return rowHeaderRecyclerView;
    }

    public HorizontalRecyclerViewListener getHorizontalRecyclerViewListener() {
        return horizontalRecyclerViewListener;
    }
}
