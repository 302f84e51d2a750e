/*
 * Holds a text field for the booking title and reports its current text under "comments", even
 * when that text is empty.
 */
package com.lanmenia.app.ui.reservations_create.domain.child_controlers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import draugiemgroup.mapon.R

/** The booking's title (its comment), prefilled when a booking is changed. */
class TitleChildController(ctx: Context, parent: ViewGroup, initialText: String?) : BaseChildController() {

    private val view: View = LayoutInflater.from(ctx).inflate(R.layout.reservations_child_title, parent, false)
    private val etTitle = view.findViewById<EditText>(R.id.etTitle)

    init {
        // A null initialText leaves the field empty.
        etTitle.setText(initialText)
    }

    override fun getView(): View = view

    /**
     * An empty field still sends the key, with an empty value.
     */
    override fun getValue(): LinkedHashMap<String, String> = linkedMapOf(tag to etTitle.text.toString())

    companion object {
        val tag = "comments"
    }
}
