package com.lanmenia.app.ui.reservations.domain.table.scroll

import android.support.v7.widget.RecyclerView
import android.view.View
import com.evrencoskun.tableview.listener.scroll.HorizontalRecyclerViewListener

/**
 * Keeps each row of the table scrolled sideways as far as the others: a row that comes into view is put at the
 * rows' offset and then follows them.
 */
class TableScrollSynchronizer(cellRecyclerView: RecyclerView, private val horizontalListener: HorizontalRecyclerViewListener) {

    init {
        cellRecyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val row = view as? RecyclerView ?: return
                row.post {
                    row.scrollBy(horizontalListener.scrollPosition - row.computeHorizontalScrollOffset(), 0)
                    row.addOnScrollListener(horizontalListener)
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                (view as? RecyclerView)?.removeOnScrollListener(horizontalListener)
            }
        })
    }
}
