package com.lanmenia.app.interfaces

/** The options chosen in a MultiOptionDialog: each option's id and whether it is checked. */
interface MultiOptionResult {
    fun onResult(result: HashMap<String, Boolean>)
}
