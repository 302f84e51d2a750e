/*
 * Fragment that lists vehicle details by displayName and reports the choice through a
 * CarChooseDialogResult. setDataList must run before onViewCreated builds the list, while the
 * listener is read at each tap.
 */
package com.lanmenia.app.ui.maintenance_add.dialog

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.lanmenia.app.interfaces.CarChooseDialogResult
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import draugiemgroup.mapon.R

/** Lists the given vehicles; a tap on one hands it to the listener, Cancel hands on none. */
class CarChooseDialog : Fragment() {

    /**
     * Empty by default, so the list is empty if setDataList was never called.
     */
    private var dataList: List<Detail> = emptyList()
    /**
     * While null, taps and Cancel do nothing.
     */
    private var listener: CarChooseDialogResult? = null

    /**
     * Plain fields, not arguments, so both are lost if the system recreates the fragment.
     */
    fun setDataList(list: List<Detail>) {
        dataList = list
    }

    fun setResultListener(result: CarChooseDialogResult) {
        listener = result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_choose_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tvTitle).setText(R.string.behavior_select_car)
        val list = view.findViewById<ListView>(R.id.list)
        list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, dataList.map { it.displayName })
        // position indexes dataList, as the adapter's names are in the same order.
        list.setOnItemClickListener { _, _, position, _ -> listener?.onResult(dataList[position]) }
        view.findViewById<View>(R.id.bCancel).setOnClickListener { listener?.onCancelled() }
    }
}
