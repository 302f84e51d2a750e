package com.lanmenia.app.base

import android.content.Context
import com.lanmenia.app.app.App
import com.lanmenia.app.language.LanguageHelper

/** A screen whose texts are in the user's language. */
abstract class BaseLanguageActivity : BaseActivity2() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageHelper.wrap(newBase, App.getInstance().getPrefs().getLanguage()))
    }
}
