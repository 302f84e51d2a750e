/*
 * Reads the car from its arguments, sets up an endless list whose load-more callback calls
 * loadPage, and registers with CarDetailActivity for network changes. Each page asks for PAGE_SIZE
 * alerts from an offset equal to the number of alerts already shown, with a LoadingItem at the end
 * while the request runs. A short page turns endless loading off, and an empty first result shows
 * an empty state. An error records failed, so the next onConnected retries once.
 */
package com.lanmenia.app.ui.car_detail.tabs.alerts

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.interfaces.NetworkChangedInterface
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.car_detail.CarDetailActivity
import com.lanmenia.app.ui.car_detail.fragments.alerts.adapter.items.LoadingItem
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.fragment_car_detail_alerts.*
import listeners.OnLoadMoreListener

/**
 * The Alerts tab: the car's alerts, newest first, a page at a time as the list nears its end. A
 * page that failed loads again when the device is back online.
 */
class CarDetailAlertsFragment : Fragment(), NetworkChangedInterface, BaseApiViewInterface {

    /**
     * onViewCreated sets detail and adapter, so loadPage must not run before it.
     */
    private lateinit var detail: Detail
    private lateinit var adapter: BaseItemAdapter
    private lateinit var apiErrorHandler: ApiErrorHandler
    private var failed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_car_detail_alerts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This needs the arguments that newInstance sets.
        detail = arguments!!.getSerializable("detail") as Detail
        apiErrorHandler = ApiErrorHandler(context, this, this)
        adapter = BaseItemAdapter(requireContext(), object : BaseItemClickListener {
            override fun onItemClick(id: String) {}
        })
        rvAlerts.layoutManager = LinearLayoutManager(context)
        rvAlerts.adapter = adapter
        rvAlerts.setListener(object : OnLoadMoreListener {
            override fun onLoadMore() = loadPage()
        })
        rvAlerts.setLifecycle(viewLifecycleOwner.lifecycle)
        (activity as CarDetailActivity).addNetworkInterface(this)
    }

    /**
     * Unregistering here stops the activity from calling onConnected after the view is gone.
     */
    override fun onDestroyView() {
        (activity as CarDetailActivity).removeNetworkInterface(this)
        super.onDestroyView()
    }

    private fun loadPage() {
        // The synthetic view is null once the view is destroyed, and then nothing loads.
        val list = rvAlerts ?: return
        list.setLoading(true)
        // Only AlertItems are counted, so the loading row and the empty state do not shift the
        // offset. After two full pages the offset is 20.
        val offset = adapter.items.count { it is AlertItem }
        // The loading row goes at the end, and both callbacks remove it by its shared id.
        adapter.addItem(LoadingItem(), adapter.itemCount)
        val carService = App.getInstance().getAppComponent().getRetrofit().create(CarService::class.java)
        val prefs = App.getInstance().prefs
        val useCase = object : UseCase<Unit, ApiResponse<AlertsResponse>>() {
            override fun run(params: Unit): ApiResponse<AlertsResponse> =
                execute(carService.getAlerts(prefs.getToken(), detail.id, offset, PAGE_SIZE))
        }
        UseCaseHandler.getInstance().execute(useCase, Unit, object : UseCase.UseCaseCallback<ApiResponse<AlertsResponse>> {
            override fun onSuccess(response: ApiResponse<AlertsResponse>) {
                // A null view means the view was destroyed while the request ran, so the answer is
                // dropped.
                if (view == null) return
                adapter.removeItem(LoadingItem.getId())
                val page = response.data.list
                adapter.addItems(page.map { AlertItem(it, prefs.dateTimeFormat()) })
                // A page of fewer than 10, say 7, marks the end and stops further loads.
                if (page.size < PAGE_SIZE) list.endlessDisabled = true
                // The count reaches 0 only when no alert has loaded, since the loading row is
                // already removed.
                if (adapter.itemCount == 0) adapter.addItem(EmptyStateItem(R.string.car_alerts_empty, null, R.drawable.ic_alerts_empty), 0)
                list.setLoading(false)
            }

            override fun onError(t: Throwable) {
                if (view == null) return
                adapter.removeItem(LoadingItem.getId())
                // This flag lets onConnected retry this page.
                failed = true
                apiErrorHandler.handleException(t)
            }
        })
    }

    override fun onConnected() {
        if (failed) {
            // The flag is cleared before the retry, so one reconnect starts only one request.
            failed = false
            loadPage()
        }
    }

    override fun onConnectionLost() {}

    override fun closeActivity() {
        activity?.finish()
    }

    override fun doLogout() {
        (activity as CarDetailActivity?)?.logout()
    }

    companion object {
        /**
         * This is both the request size and the threshold that detects the last page.
         */
        private const val PAGE_SIZE = 10

        /**
         * newInstance stores detail under "detail", the key onViewCreated reads.
         */
        fun newInstance(detail: Detail): CarDetailAlertsFragment = CarDetailAlertsFragment().apply {
            arguments = Bundle().apply { putSerializable("detail", detail) }
        }
    }
}
