package com.lanmenia.app.ui.add_notification.notiftype

import android.support.v4.app.Fragment

/** The wizard's step that lists the kinds of alert in one group. */
object NotifTypeFragmentFactory {
    fun newInstance(id: String, title: String): Fragment = AlertTypesFragment.newInstance(id, title)
}
