/*
 * Both levels fetch the whole list of kinds and group it on the device. The reply is kept in types
 * so that a tap can look up its group's title. The same class serves both steps, and newInstance's
 * groupId picks which list it shows.
 */
package com.lanmenia.app.ui.add_notification.notiftype

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.CallUseCase
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.AlertsService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.add_notification.AddNotificationActivity
import com.lanmenia.app.ui.add_notification.model.AlertType
import com.lanmenia.app.ui.add_notification.model.AlertTypesResponse
import com.lanmenia.app.ui.settings_notification.items.AlertsItem
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.fragment_alert_list.*
import logging.log.Logger

/**
 * A step of the new-alert wizard that lists the kinds of alert from the server: without a group,
 * their groups (a tap opens the group's kinds); with one, the group's kinds (a tap opens the alert's form).
 */
class AlertTypesFragment : Fragment() {

    /**
     * Null on the first step, where groups are listed.
     */
    private val groupId get() = arguments?.getString(ARG_GROUP)
    /**
     * Empty until the reply arrives, and it stays empty when the call fails.
     */
    private var types: List<AlertType> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_alert_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val host = activity as AddNotificationActivity
        // The title comes from the arguments, or is empty when none was given.
        host.setActionTitle(arguments?.getString(ARG_TITLE) ?: "")
        val adapter = BaseItemAdapter(host, object : BaseItemClickListener {
            override fun onItemClick(id: String) {
                // The items are only built from types, so each tapped group id has a match and
                // first finds the group's title.
                if (groupId == null) host.openNotifTypeFragment(id, types.first { it.groupId == id }.groupTitle)
                else host.openAddNotificationFragment(id)
            }
        })
        rvTypes.layoutManager = LinearLayoutManager(host)
        rvTypes.adapter = adapter
        val call = App.getInstance().getAppComponent().getRetrofit().create(AlertsService::class.java)
            .getAlertTypes(App.getInstance().getPrefs().getToken())
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<AlertTypesResponse>> {
            override fun onSuccess(response: ApiResponse<AlertTypesResponse>) {
                types = response.data.types
                adapter.setItems(if (groupId == null) {
                    // distinctBy keeps the first kind of each group in the order of first
                    // appearance, so kinds in groups a, b, a give the items a and b, each titled
                    // from its first kind.
                    types.distinctBy { it.groupId }.map { AlertsItem(it.groupId, it.groupTitle, "") }
                } else {
                    // Here the item id is the kind's id, which opens that kind's form.
                    types.filter { it.groupId == groupId }.map { AlertsItem(it.id, it.title, "") }
                })
            }

            // Errors are only logged, and the list stays empty.
            override fun onError(t: Throwable) = Logger.error(t)
        })
    }

    companion object {
        private const val ARG_GROUP = "group_id"
        private const val ARG_TITLE = "title"

        /**
         * A null groupId makes the first step; a group id makes the list of that group's kinds.
         */
        fun newInstance(groupId: String?, title: String) = AlertTypesFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_GROUP, groupId)
                putString(ARG_TITLE, title)
            }
        }
    }
}
