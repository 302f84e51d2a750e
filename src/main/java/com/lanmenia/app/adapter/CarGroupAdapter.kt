package com.lanmenia.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.ui.car_group_dialog.domain.model.CarGroupParent
import com.lanmenia.app.ui.menu_settings.adapter.RowHolder
import java.util.HashMap

/**
 * The car group dialog's groups, each with its vehicles' numbers and a toggle of whether the map
 * shows it. The listener hears whether all are checked after each change.
 */
class CarGroupAdapter(context: Context, private val listener: CarGroupAdapterListener) : RecyclerView.Adapter<RowHolder>() {

    interface CarGroupAdapterListener {
        fun onCheckChanged(checked: Boolean)
    }

    private val inflater = LayoutInflater.from(context)
    private var parents: List<CarGroupParent> = emptyList()
    private var selected = HashMap<String, Boolean>()

    fun setData(parents: List<CarGroupParent>, groups: HashMap<String, Boolean>) {
        this.parents = parents
        selected = HashMap(groups)
        notifyDataSetChanged()
        listener.onCheckChanged(allChecked())
    }

    fun selectedGroups(): HashMap<String, Boolean> = selected

    /** Checks every group, or unchecks them all when all are checked. */
    fun toggleAll() {
        val check = !allChecked()
        parents.forEach { selected[it.id] = check }
        notifyDataSetChanged()
    }

    private fun allChecked() = parents.all { selected[it.id] != false }

    override fun getItemCount() = parents.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder.create(inflater, parent, null)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val group = parents[position]
        holder.bind(group.id, group.name, group.cars.joinToString { it.nr })
        holder.bindToggle(selected[group.id] != false) {
            selected[group.id] = it
            listener.onCheckChanged(allChecked())
        }
    }
}
