/*
 * Builds one CheckBox per option into llOptions in list order, so boxes[i] always belongs to
 * options[i]. The select-all box and the option boxes keep each other in step through click
 * listeners. OK maps each option's id to its box's state.
 */
package com.lanmenia.app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.lanmenia.app.interfaces.MultiOptionResult
import com.lanmenia.app.ui.settings_notification.model.MultiOption
import draugiemgroup.mapon.R

/**
 * Picks any number of options, with a box that checks or clears them all. OK hands each option's
 * id and state to the result; closing the dialog otherwise hands on nothing.
 */
class MultiOptionDialog(
    context: Context,
    private val title: String,
    private val selectAllText: String,
    private val options: List<MultiOption>,
    private val result: MultiOptionResult
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_multi_option)
        findViewById<TextView>(R.id.tvTitle).text = title
        val selectAll = findViewById<CheckBox>(R.id.cbSelectAll)
        val list = findViewById<LinearLayout>(R.id.llOptions)
        val boxes = options.map { option ->
            CheckBox(context).apply {
                text = option.title
                isChecked = option.checked
                list.addView(this)
            }
        }
        selectAll.text = selectAllText
        // Starts checked only when every option is checked; with no options, all() is true and it
        // starts checked.
        selectAll.isChecked = boxes.all { it.isChecked }
        // These are click listeners, so setting isChecked from code here does not fire the option
        // boxes' listeners and nothing loops back.
        selectAll.setOnClickListener { boxes.forEach { it.isChecked = selectAll.isChecked } }
        // With three options and two checked, checking the third also checks select-all; clearing
        // any one clears it.
        boxes.forEach { box -> box.setOnClickListener { selectAll.isChecked = boxes.all { it.isChecked } } }
        findViewById<Button>(R.id.bDone).setOnClickListener {
            dismiss()
            // If two options share an id, the later one's state wins; the result is copied into a
            // plain HashMap.
            result.onResult(HashMap(options.indices.associate { options[it].id to boxes[it].isChecked }))
        }
    }
}
