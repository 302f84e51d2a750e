package com.lanmenia.app.ui.maintenance

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import draugiemgroup.mapon.R

/** The texts of a list's rows as they are on screen: each row's title, or the header's text. */
fun View.rows(): List<String> = findViewById<RecyclerView>(R.id.recycler).let { list ->
    (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
        (row.findViewById<TextView>(R.id.tvTitle) ?: row as? TextView)?.text?.toString() ?: ""
    }
}

/** The row whose title is the given text. */
fun View.row(title: String): View = findViewById<RecyclerView>(R.id.recycler).let { list ->
    (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvTitle)?.text == title }
}

/** The titles of the rows whose value (on the right) is the given text. */
fun View.rowsWithValue(value: String): List<String> = findViewById<RecyclerView>(R.id.recycler).let { list ->
    (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.tvValue)?.text == value }
        .map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }
}

/** The value shown on the right of the row with that title. */
fun View.valueOf(title: String): String = row(title).findViewById<TextView>(R.id.tvValue).text.toString()
