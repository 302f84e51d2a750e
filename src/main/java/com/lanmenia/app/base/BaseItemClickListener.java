package com.lanmenia.app.base;

/**
 * Receives the clicks of a BaseItemAdapter's rows: each row reports the id of its item.
 */
public interface BaseItemClickListener {
    void onItemClick(String id);
}
