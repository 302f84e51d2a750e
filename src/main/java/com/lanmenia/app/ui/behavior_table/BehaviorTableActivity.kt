/*
 * Shows a whole driver or vehicle ranking of one period as a single list. A caller passes the
 * ranking, its type and the period's start and end in milliseconds through start, and onCreate
 * reads them back. onCreate titles the toolbar by type, prints the period as two dates and builds
 * one DriversListItem from the chosen rows. A tap on a row opens its detail and a tap on one of
 * its events opens that event, both with the same period.
 */
package com.lanmenia.app.ui.behavior_table

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.lanmenia.app.ViewIds
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.ui.behavior_detail.BehaviorDetailActivity
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.items.DriversListItem
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import com.lanmenia.app.utils.BehaviorListUtils
import draugiemgroup.mapon.R
import java.text.SimpleDateFormat
import java.util.Locale

/** The whole ranking of a period (type 0 drivers, 1 vehicles); rows open as in the summary. */
class BehaviorTableActivity : BaseActivity() {

    companion object {
        /**
         * The extra keys "data", "type", "start" and "end" must match what onCreate reads. The
         * ranking goes in as a Serializable, so the whole response travels inside the intent.
         */
        fun start(context: Context, data: BehaviourResponse, type: Int, start: Long, end: Long) {
            context.startActivity(
                Intent(context, BehaviorTableActivity::class.java).putExtra("data", data).putExtra("type", type)
                    .putExtra("start", start).putExtra("end", end)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_behavior_table)
        // A missing type falls back to 1, vehicles, and missing times fall back to 0.
        val type = intent.getIntExtra("type", 1)
        val start = intent.getLongExtra("start", 0)
        val end = intent.getLongExtra("end", 0)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setTitle(if (type == 0) R.string.behavior_driver_drivers else R.string.behavior_driver_vehicles)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val dates = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        findViewById<TextView>(ViewIds.tvDateText).text = "${dates.format(start)} - ${dates.format(end)}"

        // This cast needs the "data" extra that start puts in.
        val data = intent.getSerializableExtra("data") as BehaviourResponse
        // A null list of the chosen type gives an empty table. The positions the listener receives
        // index into this same list.
        val rows = (if (type == 0) data.driversData else data.carData).orEmpty()
        val listener = object : DriversListItem.ClickListener {
            // The detail screen gets the row's id converted to Int, while the event screen below
            // gets it unchanged.
            override fun onItemClick(position: Int, name: String) =
                BehaviorDetailActivity.start(this@BehaviorTableActivity, rows[position].id.toInt(), name, start, end, type)

            // Type 1 opens the event as a car's and any other type opens it as a driver's.
            override fun onItemClick(position: Int, name: String, eventId: String) = BehaviorEventActivity.start(this@BehaviorTableActivity,
                name, rows[position].id, eventId, if (type == 1) BehaviorEventActivity.TYPE_CAR else BehaviorEventActivity.TYPE_DRIVER, start, end)
        }
        val recycler = findViewById<RecyclerView>(ViewIds.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        // The adapter holds this single item, which renders every row; row taps come through
        // listener, not the empty adapter callback. The period goes in as raw "start - end"
        // milliseconds, and the user and company ids are passed along with it.
        recycler.adapter = BaseItemAdapter(this) {}.apply {
            setItems(listOf(DriversListItem(BehaviorListUtils.mapTitles(rows, type == 0, application), BehaviorListUtils.mapSubtitles(rows, application),
                BehaviorListUtils.mapValues(rows, loginManager.getUserId(), loginManager.getCompanyId(), application),
                type == 0, listener, "$start - $end", loginManager.getUserId(), loginManager.getCompanyId(), false)))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
