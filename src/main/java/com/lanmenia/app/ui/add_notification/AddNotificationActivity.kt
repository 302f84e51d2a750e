/*
 * Runs a create-or-edit notification flow by swapping fragments inside one container. onCreate
 * picks the first screen from the "notif_info" extra. Without it, the basic screen opens. With it,
 * the alert info screen opens for that item's typeId. Later screens come through the public open
 * methods, which add each replace to the back stack so that back and the toolbar home button
 * return to the previous screen.
 */
package com.lanmenia.app.ui.add_notification

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.MenuItem

import com.lanmenia.app.app.App
import com.lanmenia.app.app.CarDataUpdaterLiveData
import com.lanmenia.app.ui.add_notification.alertinfo.AlertInfoFragmentFactory
import com.lanmenia.app.ui.add_notification.basic.BasicFragmentFactory
import com.lanmenia.app.ui.add_notification.notiftype.NotifTypeFragmentFactory
import com.lanmenia.app.ui.added_notifications.domain.model.List
import com.lanmenia.app.base.BaseActivity
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_add_notification.*

class AddNotificationActivity : BaseActivity() {
    lateinit var carDataUpdater: CarDataUpdaterLiveData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_add_notification)

        // This must run before anything reads the lateinit field, or that read throws.
        carDataUpdater = (application as App).getAppComponent().getCarDataUpdater()

        initToolbar()

        // A null extra means a new notification, not an edit of an existing one.
        val alert = intent.getParcelableExtra<List?>("notif_info")
        if (alert == null) {
            // Passing false keeps the first screen off the back stack, so back leaves the activity
            // instead of showing an empty container.
            openFragment(BasicFragmentFactory.newInstance(this), false)
        } else {
            openFragment(AlertInfoFragmentFactory.newInstance(alert.typeId, alert), false)
        }

        (application as App).trackEvent("AddNotification", "open")
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        // The built-in title is hidden; setActionTitle writes its text to tvActionTitle instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
    }

    fun openFragment(fragment: Fragment, stack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        // Fade animations are requested only on API level 20 and below, before the replace they
        // apply to.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
        }
        transaction.replace(R.id.flContainer, fragment)
        // The null name lets one back press pop exactly this replace.
        if (stack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Home behaves like back, and the item is still passed to super, whose result is
                // returned.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun openAddNotificationFragment(typeId: String) {
        // A null alertInfo opens the alert info screen with no existing alert data.
        openAddNotificationFragment(typeId, null)
    }

    fun openNotifTypeFragment(id: String, title: String) {
        openFragment(NotifTypeFragmentFactory.newInstance(id, title), true)
    }

    fun openAddNotificationFragment(typeId: String, alertInfo: List?) {
        openFragment(AlertInfoFragmentFactory.newInstance(typeId, alertInfo), true)
    }

    fun setActionTitle(title: String) {
        tvActionTitle.text = title
    }
}
