/*
 * Reads every stored driver's id and name from the default Realm when the view is created. It
 * shows the names in a plain list and maps a tapped position back to the id at that position. With
 * no listener set, taps and Cancel do nothing, and the fragment never closes itself.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map.dialog

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.lanmenia.app.database.model.DriverRealm
import draugiemgroup.mapon.R
import io.realm.Realm

/** Lists the stored drivers; a tap on one hands its id to the listener, Cancel hands on none. */
class DriverChooseDialog : Fragment() {

    private var listener: DriverChooseResult? = null

    fun setResultListener(result: DriverChooseResult) {
        listener = result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_choose_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val realm = Realm.getDefaultInstance()
        // The ids and names are copied into pairs before closing, because managed Realm objects
        // cannot be read after their Realm closes.
        val drivers = realm.where(DriverRealm::class.java).findAll().map { it.id to it.name }
        realm.close()
        view.findViewById<TextView>(R.id.tvTitle).setText(R.string.behavior_select_driver)
        val list = view.findViewById<ListView>(R.id.list)
        list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, drivers.map { it.second })
        // Positions line up because the adapter lists the names in the same order as the pairs.
        list.setOnItemClickListener { _, _, position, _ -> listener?.onResult(drivers[position].first) }
        view.findViewById<View>(R.id.bCancel).setOnClickListener { listener?.onCancelled() }
    }

    interface DriverChooseResult {
        fun onResult(driverId: String)
        fun onCancelled()
    }
}
