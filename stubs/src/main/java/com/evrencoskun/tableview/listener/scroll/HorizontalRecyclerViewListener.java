// Stand-in for the table view library (com.evrencoskun.tableview), which is not served: headers and rows kept in step.
package com.evrencoskun.tableview.listener.scroll;

import android.support.v7.widget.RecyclerView;
import com.evrencoskun.tableview.TableView;

/**
 * Added to the column header and to each row's list: a sideways scroll of one is applied to all the others, so the
 * hours stay over their cells.
 */
public class HorizontalRecyclerViewListener extends RecyclerView.OnScrollListener {

    private final TableView tableView;
    private int scrollPosition;
    private boolean syncing;

    public HorizontalRecyclerViewListener(TableView tableView) {
        this.tableView = tableView;
    }

    /** How far (px) the rows are scrolled sideways. */
    public int getScrollPosition() {
        return scrollPosition;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (syncing || dx == 0) return;
        syncing = true;
        scrollPosition += dx;
        RecyclerView header = tableView.getColumnHeaderRecyclerView();
        if (header != recyclerView) header.scrollBy(dx, 0);
        RecyclerView cells = tableView.getCellRecyclerView();
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (cells.getChildAt(i) != recyclerView) cells.getChildAt(i).scrollBy(dx, 0);
        }
        syncing = false;
    }
}
