package com.lanmenia.app.ui.maintenance.fragments.services

import android.support.annotation.DimenRes

interface ServicesContract {

    /** The screen of a services list. */
    interface View {
        /** A service row was tapped; done tells whether that service is already done. */
        fun setDone(id: String, done: Boolean)

        fun getDimen(@DimenRes dimen: Int): Int
    }
}
