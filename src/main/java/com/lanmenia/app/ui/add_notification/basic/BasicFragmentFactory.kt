package com.lanmenia.app.ui.add_notification.basic

import android.support.v4.app.Fragment
import com.lanmenia.app.ui.add_notification.AddNotificationActivity
import com.lanmenia.app.ui.add_notification.notiftype.AlertTypesFragment
import draugiemgroup.mapon.R

/** The wizard's first step: the groups of kinds of alert. */
object BasicFragmentFactory {
    fun newInstance(activity: AddNotificationActivity): Fragment =
        AlertTypesFragment.newInstance(null, activity.getString(R.string.alert_new))
}
