/*
 * A row that shows a date or time from its own Calendar and hands clicks to a PickListener. bind
 * must run before anything else: it stores the type, listener, time zone and locale, creates a
 * Calendar for the current moment in that zone and locale, and writes the formatted text.
 * setTimeMillis moves that Calendar and reformats it, and the type getter and click handler depend
 * on the values bind set. A Date row uses the pattern "dd.MM.yyyy"; a Time row uses "HH:mm" or
 * "h:mm a", depending on use24Hour.
 */
package com.lanmenia.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import databinding.RowFieldDateTimeBinding
import datetime.DateFormatter
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class RowFieldDateTime @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var binding: RowFieldDateTimeBinding
    private var pickListener: PickListener? = null
    private var timeZone: TimeZone? = null
    private var locale: Locale? = null
    /**
     * Passed unchanged to onPick; the default is -1.
     */
    private var initialValue: Int? = -1
    private var use24Hour: Boolean = true
    private var selectedType: Type? = null

    val type: Type
        get() = selectedType!!

    /**
     * onPick receives this same instance, not a copy.
     */
    lateinit var calendar: Calendar
        private set

    init {
        binding = RowFieldDateTimeBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun bind(
        hint: String,
        type: Type? = Type.Date,
        pickListener: PickListener? = null,
        timeZone: TimeZone? = null,
        locale: Locale? = null,
        initialValue: Int? = -1,
        use24Hour: Boolean? = true
    ) {
        binding.tvHint.text = hint
        this.selectedType = type!!

        // A null argument keeps the value stored earlier instead of clearing it, so binding again
        // with nulls reuses the previous listener, zone and locale.
        pickListener?.let {
            this.pickListener = it
        }
        timeZone?.let {
            this.timeZone = it
        }
        locale?.let {
            this.locale = it
        }
        binding.root.setOnClickListener(this::onRootClick)
        this.use24Hour = use24Hour!!
        this.initialValue = initialValue
        // A fresh Calendar set to now replaces the old one, so any time set before via
        // setTimeMillis is lost.
        initCalendar()
        updateText()
    }

    /**
     * Only valid after bind, because calendar is lateinit.
     */
    fun setTimeMillis(timeMillis: Long) {
        calendar.timeInMillis = timeMillis
        updateText()
    }

    private fun onRootClick(v: View) {
        pickListener?.onPick(selectedType!!, initialValue!!, calendar)
    }

    private fun initCalendar() {
        if (timeZone == null) {
            // Defaults are written back to the fields, so later bind calls with null keep these
            // defaults.
            timeZone = TimeZone.getDefault()
        }
        if (locale == null) {
            locale = Locale.getDefault()
        }
        calendar = Calendar.getInstance(timeZone, locale)
    }

    private fun updateText() {
        binding.tvValue.text = DateFormatter.format(
            calendar,
            if (selectedType == Type.Date) "dd.MM.yyyy" else if (use24Hour) "HH:mm" else "h:mm a",
            locale!!
        )
    }

    interface PickListener {
        fun onPick(type: Type, initialValue: Int, calendar: Calendar)
    }

    enum class Type {
        Date, Time
    }
}
