package com.lanmenia.app.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * One row of a BaseItemAdapter: its layout, its id (the id that clicks report and that the adapter
 * matches items by), the holder it makes and how it fills that holder.
 */
public abstract class BaseAdapterItem {

    private final int layoutId;
    private final String itemId;

    public BaseAdapterItem(int layoutId, String itemId) {
        this.layoutId = layoutId;
        this.itemId = itemId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getItemId() {
        return itemId;
    }

    public abstract RecyclerView.ViewHolder getViewHolder(LayoutInflater inflater, ViewGroup parent,
                                                         BaseItemClickListener onItemClickListener);

    public abstract void update(RecyclerView.ViewHolder holder);

    /**
     * The item's content: a row whose item keeps its id and this text is not bound again when the
     * list is replaced. By default every new item differs.
     */
    public String stringRepresentation() {
        return toString();
    }
}
