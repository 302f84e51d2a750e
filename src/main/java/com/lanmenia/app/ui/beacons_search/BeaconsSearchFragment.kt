/*
 * Lists the beacons held in the app component's map markers and filters them by the search field
 * as the user types. Every change rebuilds all rows from the current markers. A tap finds the
 * beacon by id and hands it to the MapSettingsDialogViewModel scoped to the target fragment, then
 * pops this fragment off the back stack. A target fragment must be set before a beacon is tapped.
 */
package com.lanmenia.app.ui.beacons_search

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.ui.map_settings.MapSettingsDialogViewModel
import com.lanmenia.app.utils.SearchUtils
import draugiemgroup.mapon.R

/** The live map's beacon search: the beacons whose name holds the query; a tap shows that beacon on the map. */
class BeaconsSearchFragment : Fragment(), BaseItemClickListener {

    companion object {
        fun newInstance() = BeaconsSearchFragment()
    }

    /**
     * A getter, not a stored value: each read takes the markers' latest value, and no markers
     * gives an empty list.
     */
    private val beacons get() = App.getInstance().getAppComponent().getMapMarkers().value?.beacons.orEmpty()
    private lateinit var adapter: BaseItemAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_map_list, container, false)
        adapter = BaseItemAdapter(inflater.context, this)
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@BeaconsSearchFragment.adapter
        }
        view.findViewById<EditText>(R.id.searchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = show(s.toString())
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // Fills the list before any typing by running the filter with an empty query.
        show("")
        return view
    }

    private fun show(query: String) = adapter.setItems(beacons.filter { SearchUtils.matches(it.beacon.name, query) }.map { BeaconItem(it) })

    override fun onItemClick(id: String) {
        // Looks the beacon up again in the current markers, so a beacon gone since the list was
        // drawn is skipped, but the fragment still closes.
        beacons.find { it.beacon.id == id }?.let {
            // The ViewModel comes from the target fragment, so the fragment that opened this
            // search receives the selection.
            ViewModelProviders.of(targetFragment!!).get(MapSettingsDialogViewModel::class.java).selectBeacon(it)
        }
        requireFragmentManager().popBackStack()
    }
}
