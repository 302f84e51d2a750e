/*
 * Binds four text views of the routes reports layout to string fields of the view model. Setting
 * viewModel copies each field's current text into its view and registers a listener that rewrites
 * the view on every later change.
 */
package com.lanmenia.app.databinding

import android.databinding.Observable
import android.databinding.ObservableField
import android.databinding.ViewDataBinding
import android.view.View
import android.widget.TextView
import com.lanmenia.app.ui.reports_routes.domain.viewmodel.RoutesReportsViewModel
import draugiemgroup.mapon.R

/** The binding of layout activity_routes_reports: the filter's texts follow the view model's fields. */
class RoutesReportsBinding(root: View) : ViewDataBinding(root) {

    var viewModel: RoutesReportsViewModel? = null
        set(value) {
            field = value
            value?.let {
                bind(it.filterTitleBound, R.id.tvFilterTitle)
                bind(it.vehicleFilterCount, R.id.tvVehicleCount)
                bind(it.dateSubtitleBound, R.id.tvDateSubtitle)
                bind(it.vehicleSubtitleBound, R.id.tvVehiclesSubtitle)
            }
        }

    private fun bind(field: ObservableField<String>, textViewId: Int) {
        // findViewById searches the binding's root, so each id must exist in that layout or the
        // lookup finds no view.
        val textView = root.findViewById<TextView>(textViewId)
        // The text is set now because the callback fires only on later changes.
        textView.text = field.get()
        field.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable, propertyId: Int) {
                textView.text = field.get()
            }
        })
    }
}
