/*
 * The arguments carry the alert kind's id and, when an existing alert is being changed, its list
 * item. onViewCreated fills the form from that item, builds a checkbox for each car the host
 * publishes, and fetches the kind's info, whose field names decide which inputs show. save checks
 * the form with refusal, posts it through saveAlert, and closes the host on success. Until the
 * info reply arrives, fields is empty, so speed and duration are neither checked nor sent.
 */
package com.lanmenia.app.ui.add_notification.alertinfo

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.CallUseCase
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.AlertsService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.add_notification.AddNotificationActivity
import com.lanmenia.app.ui.add_notification.model.AlertInfo
import com.lanmenia.app.ui.added_notifications.domain.model.List
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.fragment_alert_info.*
import logging.log.Logger

/**
 * The form of an alert: its name, its vehicles (all, or those checked), the fields its kind needs
 * and an email. Save refuses a form left incomplete with a message; otherwise it creates the alert,
 * or changes the one it was opened on, and closes the wizard.
 */
class AlertInfoFragment : Fragment() {

    /**
     * The !! throws when the arguments or the type id are missing, so the fragment has to be made
     * through newInstance.
     */
    private val typeId get() = arguments!!.getString(ARG_TYPE)!!
    /**
     * A null alert means a new one is being made, and saveAlert then gets a null id.
     */
    private val alert get() = arguments?.getParcelable<List>(ARG_ALERT)
    /**
     * Built when the fragment is constructed, from the app component's Retrofit.
     */
    private val service = App.getInstance().getAppComponent().getRetrofit().create(AlertsService::class.java)
    /**
     * The field names the kind needs. A failed info call leaves this empty for good.
     */
    private var fields: kotlin.collections.List<String> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_alert_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val host = activity as AddNotificationActivity
        // A new alert starts with all cars selected.
        swAllCars.isChecked = alert?.allCars ?: true
        swAllCars.setOnCheckedChangeListener { _, allCars -> llCars.visibility = if (allCars) View.GONE else View.VISIBLE }
        // The listener only fires on later changes, so the starting visibility is set here.
        llCars.visibility = if (swAllCars.isChecked) View.GONE else View.VISIBLE
        alert?.let {
            etAlertName.setText(it.msg)
            etSpeed.setText(it.speed)
            // A missing duration leaves the input empty.
            etDuration.setText(it.duration?.toString() ?: "")
            swEmail.isChecked = it.email
            etEmailTo.setText(it.emailTo)
        }
        // The check on childCount means the checkboxes are built from the first non-null car data
        // only, and later updates neither add to nor refresh them.
        host.carDataUpdater.observe(viewLifecycleOwner, android.arch.lifecycle.Observer { data ->
            if (data == null || llCars.childCount > 0) return@Observer
            data.dataList.forEach { car ->
                llCars.addView(CheckBox(host).apply {
                    // The label falls back to the car's id, and the tag keeps the id for
                    // checkedCars.
                    text = car.label ?: car.id
                    tag = car.id
                    // The == true check leaves every box unchecked when the alert has no cars
                    // list.
                    isChecked = alert?.cars?.contains(car.id) == true
                })
            }
        })
        bSaveAlert.setOnClickListener { save(host) }
        val call = service.getAlertInfo(App.getInstance().getPrefs().getToken(), typeId)
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<AlertInfo>> {
            override fun onSuccess(response: ApiResponse<AlertInfo>) {
                // Skips a reply that arrives after the view has been taken off its parent, so the
                // widgets are not touched then.
                if (view.parent == null) return
                fields = response.data.fields
                host.setActionTitle(response.data.title)
                // For example, fields ["speed"] shows the speed input and hides the duration one.
                etSpeed.visibility = if ("speed" in fields) View.VISIBLE else View.GONE
                etDuration.visibility = if ("duration" in fields) View.VISIBLE else View.GONE
            }

            override fun onError(t: Throwable) = Logger.error(t)
        })
    }

    /**
     * Returns the tags of the checked boxes, in the order the cars were added.
     */
    private fun checkedCars() = (0 until llCars.childCount).map { llCars.getChildAt(it) as CheckBox }.filter { it.isChecked }.map { it.tag as String }

    /** The message for the first part of the form left incomplete, or null when it is complete. */
    private fun refusal(): Int? {
        // Accepts only text that parses to an Int above zero: "60" passes, while "", "0", "-5",
        // "abc" and out-of-range digits fail.
        fun EditText.positive() = text.toString().toIntOrNull()?.let { it > 0 } == true
        // Only the first failing rule is reported; a blank name together with no cars gives the
        // name message.
        return when {
            etAlertName.text.isBlank() -> R.string.alert_error_name
            // Cars are checked only when "all cars" is off.
            !swAllCars.isChecked && checkedCars().isEmpty() -> R.string.alert_error_cars
            "speed" in fields && !etSpeed.positive() -> R.string.alert_error_field
            "duration" in fields && !etDuration.positive() -> R.string.alert_error_field
            // The email check only looks for an '@'.
            swEmail.isChecked && !etEmailTo.text.contains('@') -> R.string.alert_error_email
            else -> null
        }
    }

    private fun save(host: AddNotificationActivity) {
        // Shows the message and returns without sending anything.
        refusal()?.let {
            Toast.makeText(host, it, Toast.LENGTH_LONG).show()
            return
        }
        // Switches go as 1 or 0. Inputs that are unused or switched off go as "". Car ids are
        // comma-joined, so ["12","7"] becomes "12,7".
        val call = service.saveAlert(
            App.getInstance().getPrefs().getToken(), alert?.id, typeId, etAlertName.text.toString().trim(),
            if (swAllCars.isChecked) 1 else 0, if (swAllCars.isChecked) "" else checkedCars().joinToString(","),
            if ("speed" in fields) etSpeed.text.toString() else "", if ("duration" in fields) etDuration.text.toString() else "",
            if (swEmail.isChecked) 1 else 0, if (swEmail.isChecked) etEmailTo.text.toString().trim() else ""
        )
        // Blocks a second save while this one runs; only an error enables the button again.
        bSaveAlert.isEnabled = false
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<List>> {
            override fun onSuccess(response: ApiResponse<List>) {
                // Reports RESULT_OK to the activity that started the host, then closes it.
                host.setResult(Activity.RESULT_OK)
                host.finish()
            }

            override fun onError(t: Throwable) {
                // The ?. skips this when the view is already gone. The toast shows the exception's
                // message as it stands.
                bSaveAlert?.isEnabled = true
                Toast.makeText(host, t.message, Toast.LENGTH_LONG).show()
            }
        })
    }

    companion object {
        private const val ARG_TYPE = "type_id"
        private const val ARG_ALERT = "alert"

        /**
         * alertInfo is null for a new alert.
         */
        fun newInstance(typeId: String, alertInfo: List?) = AlertInfoFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TYPE, typeId)
                putParcelable(ARG_ALERT, alertInfo)
            }
        }
    }
}
