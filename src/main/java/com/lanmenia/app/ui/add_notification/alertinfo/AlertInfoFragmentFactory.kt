package com.lanmenia.app.ui.add_notification.alertinfo

import android.support.v4.app.Fragment
import com.lanmenia.app.ui.added_notifications.domain.model.List

/** The wizard's last step: the form of an alert of this kind, filled from alertInfo when it is changed. */
object AlertInfoFragmentFactory {
    fun newInstance(typeId: String, alertInfo: List?): Fragment = AlertInfoFragment.newInstance(typeId, alertInfo)
}
