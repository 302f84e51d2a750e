/*
 * Reads the title, subject id, metric id, type and start/end millis from the intent that start
 * writes. It widens the period to whole days and shows those dates. It then asks
 * CarBehaviorEventsUseCase or DriversBehaviorEventsUseCase, chosen by type, for the events in that
 * range, with the dates in the login's API date format. From the answer it keeps only the group
 * whose id matches the metric id and lists its event times in display format.
 */
package com.lanmenia.app.ui.behavior_event

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.lanmenia.app.ViewIds
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.domain.CarBehaviorEventsUseCase
import com.lanmenia.app.ui.menu_behaviour.fragments.map.domain.DriversBehaviorEventsUseCase
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsRequestValues
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsResponse
import draugiemgroup.mapon.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The events of one metric (eventId) of one vehicle or driver over the whole days of a period,
 * fetched from the server: a row an event, with its time.
 */
class BehaviorEventActivity : BaseActivity(), BaseApiViewInterface {

    companion object {
        const val TYPE_CAR = "car"
        const val TYPE_DRIVER = "driver"

        /**
         * Only TYPE_CAR selects the vehicle service; any other type, including TYPE_DRIVER, is
         * treated as a driver.
         */
        fun start(context: Context, title: String, id: String, eventId: String, type: String, start: Long, end: Long) {
            context.startActivity(
                Intent(context, BehaviorEventActivity::class.java).putExtra("title", title).putExtra("id", id)
                    .putExtra("event_id", eventId).putExtra("type", type).putExtra("start", start).putExtra("end", end)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_behavior_event)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.title = intent.getStringExtra("title")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val list = findViewById<ListView>(R.id.list)
        // The ListView shows this view while its adapter is null or empty, which covers the time
        // the request runs and the state after an error.
        list.emptyView = findViewById(R.id.tvEmpty)

        // A missing extra becomes 0 ms. As an example, an end of 14:20 on some day becomes
        // 23:59:59 that day, so later events that day are included.
        val start = dayEdge(intent.getLongExtra("start", 0), false)
        val end = dayEdge(intent.getLongExtra("end", 0), true)
        val shown = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        // Shown dates always use dd.MM.yyyy, whatever the API format is.
        findViewById<TextView>(ViewIds.tvDateText).text = "${shown.format(start.time)} - ${shown.format(end.time)}"

        // The same pattern writes the request's bounds and later parses each event's time, so both
        // follow loginManager's date format.
        val apiFormat = SimpleDateFormat(loginManager.getDateFormat(), Locale.getDefault())
        // A missing subject id is sent as an empty string.
        val request = BehaviorEventsRequestValues(loginManager.getUserId(), intent.getStringExtra("id") ?: "",
            apiFormat.format(start.time), apiFormat.format(end.time), loginManager.getToken())
        val useCase = if (intent.getStringExtra("type") == TYPE_CAR) CarBehaviorEventsUseCase(retrofit.create(CarService::class.java))
        else DriversBehaviorEventsUseCase(retrofit.create(DriversService::class.java))
        val errorHandler = ApiErrorHandler(this, this, this)
        UseCaseHandler.getInstance().execute(useCase, request, object : UseCase.UseCaseCallback<ApiResponse<BehaviorEventsResponse>> {
            override fun onSuccess(response: ApiResponse<BehaviorEventsResponse>) {
                // Events come grouped by metric, and only the group whose id equals event_id is
                // shown. A missing group, or a null groups list, gives an empty list.
                val events = response.data.groups?.find { it.id == intent.getStringExtra("event_id") }?.events.orEmpty()
                val time = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                // Each event time is parsed in the API format and shown as dd.MM.yyyy HH:mm.
                list.adapter = ArrayAdapter(this@BehaviorEventActivity, android.R.layout.simple_list_item_1,
                    events.map { time.format(apiFormat.parse(it.time)) })
            }

            override fun onError(t: Throwable) = errorHandler.handleException(t)
        })
    }

    /** The start (00:00:00) or end (23:59:59) of that moment's day. */
    private fun dayEdge(millis: Long, end: Boolean): Calendar = Calendar.getInstance().apply {
        // Calendar.getInstance uses the device's default time zone, so the day edges are local.
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, if (end) 23 else 0)
        set(Calendar.MINUTE, if (end) 59 else 0)
        set(Calendar.SECOND, if (end) 59 else 0)
    }

    /**
     * Up closes the screen rather than opening a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun closeActivity() = finish()

    override fun doLogout() = logout()
}
