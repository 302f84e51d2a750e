/*
 * Keeps an ordered list of items behind a RecyclerView and lets each item create and fill its own
 * row, passing the shared click listener to each holder. View types are assigned lazily, one for
 * each class and layout pair. Replacing the whole list goes through DiffUtil, keyed on item ids.
 * The add, update and remove methods edit the list in place and send the matching single
 * notifications.
 */
package com.lanmenia.app.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter of BaseAdapterItems: each item makes and fills its own row, and rows
 * report their clicks to the listener.
 */
public class BaseItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private final BaseItemClickListener listener;
    /**
     * This is the live list that every callback reads, and getItems returns it without copying, so
     * a caller that changes it must notify the adapter itself.
     */
    private final List<BaseAdapterItem> items = new ArrayList<>();
    /** One item of each kind (class and layout) seen; a view type is an index here. */
    private final List<BaseAdapterItem> viewTypes = new ArrayList<>();

    public BaseItemAdapter(Context context, BaseItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public List<BaseAdapterItem> getItems() {
        return items;
    }

    /**
     * Replaces the list. Rows are matched by item id; a kept row is bound again only when its
     * stringRepresentation changed.
     */
    public void setItems(final List<? extends BaseAdapterItem> newItems) {
        // The diff runs synchronously here on the calling thread and compares a snapshot of the
        // current list with newItems.
        final List<BaseAdapterItem> old = new ArrayList<>(items);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return old.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return old.get(oldPosition).getItemId().equals(newItems.get(newPosition).getItemId());
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                BaseAdapterItem oldItem = old.get(oldPosition);
                BaseAdapterItem newItem = newItems.get(newPosition);
                // The class is compared too, so an old and a new item with equal id and text but
                // different classes are reported as changed and bound again.
                return oldItem.getClass() == newItem.getClass()
                        && oldItem.stringRepresentation().equals(newItem.stringRepresentation());
            }
        });
        // The list is swapped before dispatching so that the positions in the notifications
        // RecyclerView receives match the new items.
        items.clear();
        items.addAll(newItems);
        diff.dispatchUpdatesTo(this);
    }

    public void updateItems(List<? extends BaseAdapterItem> newItems) {
        setItems(newItems);
    }

    public void addItems(List<? extends BaseAdapterItem> newItems) {
        addItems(newItems, items.size());
    }

    public void addItems(List<? extends BaseAdapterItem> newItems, int position) {
        // position must run from 0 to the current size; outside that range the list throws before
        // any notification is sent.
        items.addAll(position, newItems);
        notifyItemRangeInserted(position, newItems.size());
    }

    public void addItem(BaseAdapterItem item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /** Puts the item in place of the one with its id; nothing happens when there is none. */
    public void updateItem(BaseAdapterItem item) {
        int position = indexOf(item.getItemId());
        if (position != -1) {
            items.set(position, item);
            notifyItemChanged(position);
        }
    }

    public void removeItem(String id) {
        int position = indexOf(id);
        if (position != -1) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Returns the index of the first item with that id, or -1, so with duplicate ids updateItem
     * and removeItem touch only the first match.
     */
    private int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId().equals(id)) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        BaseAdapterItem item = items.get(position);
        for (int i = 0; i < viewTypes.size(); i++) {
            BaseAdapterItem type = viewTypes.get(i);
            if (type.getClass() == item.getClass() && type.getLayoutId() == item.getLayoutId()) return i;
        }
        // An unseen class and layout pair is registered under the next index. For example, rows of
        // a header class, a row class and the row class again, all with one layout, get types 0, 1
        // and 1. Indexes never shift, because this list only grows.
        viewTypes.add(item);
        return viewTypes.size() - 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView calls getItemViewType before creating a holder, so viewType indexes an item
        // already registered there, and that item's holder factory is used.
        return viewTypes.get(viewType).getViewHolder(inflater, parent, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        items.get(position).update(holder);
    }
}
