/*
 * Shows the user's alerts in the territories layout, reusing its recycler, empty text and
 * full-screen loader. Each onResume reloads the list from AlertsService with the stored token, so
 * changes made in AddNotificationActivity show on return. A successful load replaces both the
 * alerts field and the adapter's rows. A tap looks the alert up in that field by id and passes it
 * on. Failures go to ApiErrorHandler, which may call closeActivity or doLogout.
 */
package com.lanmenia.app.ui.added_notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.CallUseCase
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.AlertsService
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.add_notification.AddNotificationActivity
import com.lanmenia.app.ui.added_notifications.domain.model.AddedNotificationsResponse
import com.lanmenia.app.ui.added_notifications.domain.model.List
import com.lanmenia.app.ui.settings_notification.items.AlertsItem
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_territories.*

/**
 * The alerts the user has set up, loaded from the server each time the screen shows. A tap opens the
 * alert in AddNotificationActivity ("notif_info"); the add button opens it empty.
 */
class AddedNotificationsActivity : BaseActivity(), BaseApiViewInterface {

    private lateinit var adapter: BaseItemAdapter
    // Here List is the model class imported from domain.model, so the collection type is written
    // out in full. The field holds the last loaded alerts, kept so a tap's string id can be mapped
    // back to the whole object. It stays empty until the first load succeeds.
    private var alerts: kotlin.collections.List<List> = emptyList()
    private lateinit var apiErrorHandler: ApiErrorHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_territories)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        apiErrorHandler = ApiErrorHandler(this, this, this)
        // The shared layout's empty text gets the alerts wording here.
        tvEmpty.setText(R.string.alerts_empty)
        adapter = BaseItemAdapter(this, object : BaseItemClickListener {
            override fun onItemClick(id: String) {
                // Row ids are the alert ids as strings, so the match compares toString. An id that
                // isn't found does nothing.
                alerts.firstOrNull { it.id.toString() == id }?.let { open(it) }
            }
        })
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        fabAdd.setOnClickListener { open(null) }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // The loader covers the screen for every load, and both outcomes hide it again.
        rlLoaderFull.visibility = View.VISIBLE
        val call = retrofit.create(AlertsService::class.java).getAlerts(prefs().getToken())
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<AddedNotificationsResponse>> {
            override fun onSuccess(response: ApiResponse<AddedNotificationsResponse>) {
                rlLoaderFull.visibility = View.GONE
                alerts = response.data.alerts
                // Stores the number of loaded alerts in prefs after every successful reload.
                prefs().setActiveAlertsCount(alerts.size)
                // Each row gets the alert's id as a string, its translated group name and its
                // message.
                adapter.setItems(alerts.map { AlertsItem(it.id.toString(), it.groupnameTranslated, it.msg) })
                // The empty text shows only when the server returned no alerts; on error it keeps
                // its last state.
                tvEmpty.visibility = if (alerts.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onError(t: Throwable) {
                rlLoaderFull.visibility = View.GONE
                apiErrorHandler.handleException(t)
            }
        })
    }

    private fun open(alert: List?) {
        startActivity(Intent(this, AddNotificationActivity::class.java).apply {
            // Without the extra the editor opens empty; with it, it gets this alert.
            if (alert != null) putExtra("notif_info", alert)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun closeActivity() = finish()

    override fun doLogout() = logout()

    companion object {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, AddedNotificationsActivity::class.java))
        }
    }
}
