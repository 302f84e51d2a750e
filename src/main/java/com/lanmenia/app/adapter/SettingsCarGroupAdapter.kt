/*
 * Binds each CarGroup to a RowHolder toggle. A toggle writes the group's active flag inside a
 * write transaction on the default Realm instance, then reports the group's id and new state to
 * the listener. hasUnselected tells whether any group is currently inactive.
 */
package com.lanmenia.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.ui.menu_settings.adapter.RowHolder
import io.realm.Realm

/**
 * The user's vehicle groups, each with a toggle of its active setting. A toggle is kept in the
 * stored group at once, then reported to the listener.
 */
class SettingsCarGroupAdapter(
    context: Context,
    groups: List<CarGroup>,
    private val listener: CarGroupToggleListener
) : RecyclerView.Adapter<RowHolder>() {

    interface CarGroupToggleListener {
        fun onCheckedChanged(id: String, isActive: Boolean)
    }

    private val inflater = LayoutInflater.from(context)
    private var items: List<CarGroup> = groups

    fun setItems(groups: List<CarGroup>) {
        items = groups
        notifyDataSetChanged()
    }

    fun hasUnselected(): Boolean = items.any { !it.active }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder.create(inflater, parent, null)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val group = items[position]
        holder.bind(group.id, group.name)
        holder.bindToggle(group.active) { isActive ->
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            // A managed Realm object may only change inside a write transaction, which is why
            // begin and commit surround the assignment.
            group.active = isActive
            realm.commitTransaction()
            // The instance is closed before the listener runs.
            realm.close()
            listener.onCheckedChanged(group.id, isActive)
        }
    }
}
