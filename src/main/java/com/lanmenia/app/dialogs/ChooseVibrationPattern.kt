/*
 * Shows one RadioButton row per id in VibrationPatterns.ids, and the chosen id lives in
 * `selected`, which both the adapter and the save button read. Tapping a row stores its id and
 * rebinds every row, so only the row matching `selected` stays checked. Save reports `selected`,
 * or cancels if nothing was ever chosen. setSelectedPattern can run before or after the dialog is
 * created.
 */
package com.lanmenia.app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioButton
import com.lanmenia.app.interfaces.VibrateResultListener
import com.lanmenia.app.utils.VibrationPatterns
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.dialog_choose_vibration.*

/** Lets the user choose one of the vibration patterns; save reports the choice, cancel drops it. */
class ChooseVibrationPattern(ctx: Context, private val result: VibrateResultListener) : Dialog(ctx) {

    // Null until setSelectedPattern or a row tap sets it; a value not among the ids checks no row
    // but is still reported on save.
    private var selected: String? = null

    fun setSelectedPattern(pattern: String?) {
        selected = pattern
        // The safe calls skip the refresh while the list view does not exist yet; the first bind
        // reads `selected` anyway.
        rvSounds?.adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because a window feature can no longer be requested
        // once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_choose_vibration)
        tvTitle.setText(R.string.choose_vibration)
        rvSounds.layoutManager = LinearLayoutManager(context)
        rvSounds.adapter = PatternAdapter()
        tvVibrateSave.setOnClickListener {
            // With "x" selected, onResult("x") runs; with nothing selected, save behaves like
            // cancel.
            selected?.let { result.onResult(it) } ?: result.onCancel()
            dismiss()
        }
        tvVibrateCancel.setOnClickListener {
            result.onCancel()
            dismiss()
        }
    }

    private inner class PatternAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A row's position is its index into VibrationPatterns.ids.
         */
        override fun getItemCount() = VibrationPatterns.ids.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sound, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val id = VibrationPatterns.ids[position]
            val button = holder.itemView as RadioButton
            // Every id needs a title resource here, since the non-null assertion throws if
            // getTitleRes returns null.
            button.setText(VibrationPatterns.getTitleRes(id)!!)
            // Set on every bind because a recycled row keeps the checked state of the row it
            // showed before.
            button.isChecked = id == selected
            button.setOnClickListener {
                selected = id
                // Rebinding all rows clears the previously checked one, so the rows act as a
                // single-choice group.
                notifyDataSetChanged()
            }
        }
    }
}
