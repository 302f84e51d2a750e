/*
 * onCreate reads every AlertGroup from the default Realm once and shows one MessagesToggleItem per
 * group, checked when the group is not muted. Flipping a toggle calls setMuted, which first stores
 * isMuted in a Realm transaction and then sends the change through
 * NotificationService.setAlertGroup. A server error is only logged, and the stored value stays as
 * written.
 */
package com.lanmenia.app.ui.notifications.notification_settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.usecase.CallUseCase
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.database.model.AlertGroup
import com.lanmenia.app.interfaces.ToggleListener
import com.lanmenia.app.network.api.NotificationService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.settings_notification.items.MessagesToggleItem
import draugiemgroup.mapon.R
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_settings_notification.*
import logging.log.Logger

/**
 * The user's alert groups, each with a toggle: a group turned off gets no notifications. A toggle is
 * kept on the device at once and sent to the server.
 */
class NotificationSettings : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_settings_notification)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        tvSettingsTitle.setText(R.string.notification_alerts)

        val adapter = BaseItemAdapter(this, null)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        val realm = Realm.getDefaultInstance()
        // The toggle shows the inverse of isMuted, and the listener inverts again: checking a
        // group stores muted false.
        adapter.setItems(realm.where(AlertGroup::class.java).findAll().map { group ->
            MessagesToggleItem(group.groupId, group.name, !group.isMuted, object : ToggleListener {
                override fun onCheckedChanged(check: Boolean) = setMuted(group, !check)
            })
        })
        realm.close()
    }

    /**
     * Realm needs the change to be made between beginTransaction and commitTransaction. The local
     * write comes before the request, so the screen's state does not wait on the server.
     */
    private fun setMuted(group: AlertGroup, muted: Boolean) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        group.isMuted = muted
        realm.commitTransaction()
        realm.close()
        // The server gets 1 for muted and 0 for unmuted, together with the token from prefs.
        val call = retrofit.create(NotificationService::class.java).setAlertGroup(prefs().getToken(), group.groupId, if (muted) 1 else 0)
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<AlertGroup>> {
            // Nothing needs doing on success, because the device already holds the new value.
            override fun onSuccess(response: ApiResponse<AlertGroup>) {}

            override fun onError(t: Throwable) = Logger.error(t)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Opens this screen from any Context; it takes no extras.
         */
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, NotificationSettings::class.java))
        }
    }
}
