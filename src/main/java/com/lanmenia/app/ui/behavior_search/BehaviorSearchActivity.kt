/*
 * Gets a BehaviourResponse, the starting search text and grade filters through the intent that
 * start writes. When an anchor is given, it opens with a scale-up animation from that view. Every
 * text change re-reads the response and rebuilds the list. Rows come from the drivers data when
 * present, otherwise from the car data, and a row is kept when its name matches the phrase and its
 * grade passes the filters. Matches are shown as one DriversListItem whose clicks do nothing; no
 * match shows a NoDataItem.
 */
package com.lanmenia.app.ui.behavior_search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.lanmenia.app.ViewIds
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.items.DriversListItem
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import com.lanmenia.app.ui.search.list.items.NoDataItem
import com.lanmenia.app.utils.BehaviorListUtils
import com.lanmenia.app.utils.SearchUtils
import draugiemgroup.mapon.R

/** Searches the summary's ranking by name, keeping only the grades in filters (all when empty). */
class BehaviorSearchActivity : BaseActivity() {

    companion object {
        fun start(activity: Activity, response: BehaviourResponse, anchor: View?, searchText: String, filters: ArrayList<String>) {
            val intent = Intent(activity, BehaviorSearchActivity::class.java).putExtra("response", response)
                .putExtra("search_text", searchText).putExtra("filters", filters)
            // With no anchor the options are null, and the activity starts without an animation.
            val options = anchor?.let { ActivityOptionsCompat.makeScaleUpAnimation(it, 0, 0, it.width, it.height) }
            ActivityCompat.startActivity(activity, intent, options?.toBundle())
        }
    }

    /**
     * The click lambda is empty, so adapter clicks do nothing.
     */
    private val adapter by lazy { BaseItemAdapter(this) {} }

    /**
     * Rows in this search can't be opened: both click variants are empty.
     */
    private val noClicks = object : DriversListItem.ClickListener {
        override fun onItemClick(position: Int, name: String) {}

        override fun onItemClick(position: Int, name: String, eventId: String) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_behavior_search)
        val recycler = findViewById<RecyclerView>(ViewIds.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        val search = findViewById<EditText>(R.id.etSearch)
        // Set before the watcher is added, so filling in the text fires no search; the call below
        // runs the first one.
        search.setText(intent.getStringExtra("search_text"))
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) = showMatches(text.toString())

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
        })
        showMatches(search.text.toString())
    }

    private fun showMatches(phrase: String) {
        // Read again from the intent on each change instead of being kept in a field.
        val response = intent.getSerializableExtra("response") as BehaviourResponse
        val grades = intent.getStringArrayListExtra("filters").orEmpty()
        // Whether drivers data is non-null decides both the source list and how titles are built.
        // The car data is used only when drivers data is null, even if the drivers list is empty.
        val isDriver = response.driversData != null
        val rows = (response.driversData ?: response.carData).orEmpty()
            .filter { SearchUtils.matches(it.name, phrase) && (grades.isEmpty() || it.grade in grades) }
        // All matches go into a single DriversListItem rather than one item each.
        adapter.setItems(
            if (rows.isEmpty()) listOf(NoDataItem(getString(R.string.behavior_search_no_result), R.drawable.img_behavior_empty))
            else listOf(DriversListItem(BehaviorListUtils.mapTitles(rows, isDriver, application), BehaviorListUtils.mapSubtitles(rows, application),
                BehaviorListUtils.mapValues(rows, loginManager.getUserId(), loginManager.getCompanyId(), application),
                isDriver, noClicks, phrase, loginManager.getUserId(), loginManager.getCompanyId(), false))
        )
    }
}
