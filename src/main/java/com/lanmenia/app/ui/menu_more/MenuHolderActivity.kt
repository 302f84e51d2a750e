/*
 * Shows one menu section, chosen by the integer "id" extra, inside R.id.container. It finishes
 * when MenuItemsHelper.createFragment gives no fragment for that id. It also watches the login
 * manager's access data and closes once the user loses the permission for the shown section.
 */
package com.lanmenia.app.ui.menu_more

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu.custom.MenuItemsHelper
import com.lanmenia.app.ui.menu_settings.SettingsFragment
import draugiemgroup.mapon.R

class MenuHolderActivity : BaseActivity() {

    /**
     * Read from the intent in onCreate, and -1 when the extra is absent;
     * handleUserAccessDataUpdate decides by this value which access flag matters.
     */
    private var currentFragmentId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimary)
        setContentView(R.layout.activity_menu_holder)

        val fragment: Fragment?
        currentFragmentId = intent.getIntExtra("id", -1)
        // id 8 opens the settings screen, which needs its own arguments
        if (currentFragmentId != 8) {
            fragment = MenuItemsHelper.createFragment(currentFragmentId)
        } else {
            fragment = MenuItemsHelper.createFragment(currentFragmentId)
            // The call above is the same as in the other branch; only here are arguments added,
            // with should_update_db defaulting to false when the extra is missing.
            fragment?.arguments = SettingsFragment.createArguments(
                intent.getBooleanExtra("should_update_db", false)
            )
        }

        if (fragment != null) openFragment(fragment)
        else finish()
        initObservers()
    }

    private fun openFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .setCustomAnimations(
                android.R.animator.fade_in, android.R.animator.fade_out,
                android.R.animator.fade_in, android.R.animator.fade_out
            )
            .commit()
    }

    // Closes the screen when the user no longer has access to the opened section
    private fun handleUserAccessDataUpdate(access: Access) {
        // Each listed id maps to one access flag: id 3 with messages false yields true and the
        // activity finishes. Unlisted ids such as 5, 8 or -1 never close it.
        val shouldFinish = when (currentFragmentId) {
            4 -> !access.reports.routes
            3 -> !access.messages
            2 -> !access.behaviorAnalysis
            1 -> !access.maintenance
            0 -> !access.online
            6 -> !access.fuelSummary.summary
            7 -> !access.booking.calendar
            else -> false
        }
        if (shouldFinish) finish()
    }

    private fun initObservers() {
        // Observed with this activity as lifecycle owner, so updates arrive only while it is
        // started; null values are ignored.
        getLoginManager().getAccessLiveData().observe(this, Observer { access ->
            access?.let { handleUserAccessDataUpdate(it) }
        })
    }

    companion object

}
