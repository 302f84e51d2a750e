/*
 * The activity works on its own FuelFilterCriteria built from the one it was started with, and
 * that copy has its own cars map. The period dialog, the type radio group and the vehicle check
 * boxes each write straight into this copy as the user changes them. Apply returns the copy under
 * EXTRA_CRITERIA, so the caller's criteria only change when the user applies.
 */
package com.lanmenia.app.ui.menu_fuel.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.dialogs.DatePeriodDialog
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.ui.menu_fuel.filter.model.FuelFilterCriteria
import draugiemgroup.mapon.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The fuel summary's filter: the period, the kind of change (all, refills, no refills) and the
 * vehicles. It is started with the current FuelFilterCriteria and hands the chosen one back with
 * RESULT_OK; the back arrow leaves the filter as it was.
 */
class FuelFilterActivity : BaseActivity(), SelectDatePeriodResult {

    /**
     * One map serves both directions: it is searched by value to check the button of the current
     * type, and read by key to turn a checked button into a type.
     */
    private val types by lazy {
        mapOf(R.id.rbAll to FuelFilterCriteria.getTypeAll(), R.id.rbRefill to FuelFilterCriteria.getTypeRefill(),
            R.id.rbNoRefill to FuelFilterCriteria.getTypeNoRefill())
    }
    /**
     * Set in onCreate before any listener is attached; every control reads from and writes to this
     * object.
     */
    private lateinit var criteria: FuelFilterCriteria

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fuel_filter)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
        // The cast throws if the extra is missing or is not a FuelFilterCriteria, so the caller
        // must always put one under EXTRA_CRITERIA.
        val given = intent.getSerializableExtra(EXTRA_CRITERIA) as FuelFilterCriteria
        // The cars map is copied, so toggling vehicles here leaves the map of the criteria that
        // were passed in unchanged.
        criteria = FuelFilterCriteria(given.startMillis, given.endMillis, given.fuelingType, HashMap(given.cars))

        showPeriod()
        findViewById<TextView>(R.id.tvPeriod).setOnClickListener {
            // The dialog opens at the current period, read in the user's zone, and reports back to
            // onDatesSelected because this activity is its SelectDatePeriodResult.
            DatePeriodDialog(this, calendarOf(criteria.startMillis), calendarOf(criteria.endMillis), this).show()
        }
        val typeGroup = findViewById<RadioGroup>(R.id.rgType)
        // If the current type matches no radio id, nothing is checked and the layout's default
        // stays. The check is made before the listener is set, so the initial selection is not
        // written back.
        types.entries.firstOrNull { it.value == criteria.fuelingType }?.let { typeGroup.check(it.key) }
        // getValue throws for an id that is not in types, so the group must hold only these three
        // buttons.
        typeGroup.setOnCheckedChangeListener { _, id -> criteria.fuelingType = types.getValue(id) }
        addCars()
        findViewById<Button>(R.id.bApply).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CRITERIA, criteria))
            finish()
        }
    }

    /** One check box a vehicle, named by its number when the vehicles list has it. */
    private fun addCars() {
        // This is null when no vehicle list has loaded yet; then every box shows the raw id.
        val numbers = App.getInstance().getLiveDataProvider().getCarDataUpdater().value?.dataList?.associate { it.id to it.nr }
        val container = findViewById<LinearLayout>(R.id.llCars)
        // The ids are sorted as strings, so "10" comes before "9".
        criteria.cars.keys.sorted().forEach { id ->
            container.addView(CheckBox(this).apply {
                text = numbers?.get(id) ?: id
                // Comparing to true makes a missing or null entry show as unchecked.
                isChecked = criteria.cars[id] == true
                setOnCheckedChangeListener { _, checked -> criteria.cars[id] = checked }
            })
        }
    }

    private fun showPeriod() {
        // Both dates are formatted in the same zone as the dialog's calendars, so the shown days
        // match the chosen ones.
        val format = SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).apply { timeZone = zone }
        findViewById<TextView>(R.id.tvPeriod).text = "${format.format(Date(criteria.startMillis))} – ${format.format(Date(criteria.endMillis))}"
    }

    /** The period's days are the user's, as FuelViewModel counts them. */
    private val zone by lazy { App.getInstance().getPrefs().getTimeZone() }

    /**
     * Gives the dialog a calendar in the user's zone at this instant.
     */
    private fun calendarOf(millis: Long): Calendar = Calendar.getInstance(zone).apply { timeInMillis = millis }

    /**
     * startChosen and endChosen are not read; both ends are always taken from the dialog.
     */
    override fun onDatesSelected(start: Calendar, startChosen: Boolean, end: Calendar, endChosen: Boolean) {
        criteria.startMillis = start.timeInMillis
        criteria.endMillis = end.timeInMillis
        showPeriod()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Finishing without setResult gives the caller RESULT_CANCELED, so its filter stays as it
        // was.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /** The key FuelFragment puts the criteria under and reads them back from. */
        const val EXTRA_CRITERIA = "draugiemgroup.maponfuel.filter.extra.criteria"
        /**
         * Day.month.year, as shown in the period text.
         */
        private const val DATE_PATTERN = "dd.MM.yyyy"
    }
}
