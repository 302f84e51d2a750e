/*
 * Bottom sheet that shows the saved map settings from prefs and passes each change to the
 * MapSettingsDialogViewModel of its target fragment, so the screen that opened it hears the
 * change. It must be shown with a target fragment set, since onCreateView fails without one.
 */
package com.lanmenia.app.ui.map_settings

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import com.lanmenia.app.app.App
import draugiemgroup.mapon.R

/** The live map's settings sheet: map type, traffic, icon grouping, territories and beacons. */
class MapSettingsDialogFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance() = MapSettingsDialogFragment()

        /** The type radio buttons, by the map type each picks. */
        private val typeButtons = mapOf(
            0 to R.id.rbOsm, 1 to R.id.rbNormal, 2 to R.id.rbSatellite, 3 to R.id.rbTerrain, 4 to R.id.rbHybrid
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_map_settings, container, false)
        // Scoped to the target fragment, so this is the same instance that fragment observes.
        val viewModel = ViewModelProviders.of(targetFragment!!).get(MapSettingsDialogViewModel::class.java)
        val prefs = App.getInstance().getPrefs()

        val types = view.findViewById<RadioGroup>(R.id.rgMapType)
        // A stored type missing from typeButtons, such as 7, checks the normal map.
        types.check(typeButtons[prefs.getMapType()] ?: R.id.rbNormal)
        // Set after check, so showing the saved type sends nothing; a change maps the button back
        // to its type, for example rbSatellite to 2.
        types.setOnCheckedChangeListener { _, id -> typeButtons.entries.find { it.value == id }?.let { viewModel.setMapType(it.key) } }

        view.bindSwitch(R.id.swTraffic, prefs.isTrafficEnabled(), viewModel::setTrafficEnabled)
        view.bindSwitch(R.id.swCluster, prefs.isGroupingEnabled(), viewModel::setClusterEnabled)
        view.bindSwitch(R.id.swTerritories, prefs.isTerritoriesEnabled(), viewModel::setTerritoriesEnabled)
        view.bindSwitch(R.id.swBeacons, prefs.isBeaconsEnabled(), viewModel::setBeaconsEnabled)
        return view
    }

    /**
     * The saved state is set before the listener, so it does not call onChange.
     */
    private fun View.bindSwitch(id: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
        val switch = findViewById<SwitchCompat>(id)
        switch.isChecked = checked
        switch.setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
    }
}
