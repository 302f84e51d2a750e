package com.lanmenia.app.interfaces

import android.support.v7.widget.Toolbar

/** The screen that hosts a SearchToolbar: told of its toolbar and of each search phrase. */
interface SearchToolbarInterface {
    fun onActionDone(toolbar: Toolbar)

    fun onSearchPhrase(phrase: String)
}
