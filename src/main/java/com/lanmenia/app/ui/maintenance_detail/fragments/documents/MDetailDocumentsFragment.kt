/*
 * Shows one vehicle's documents on the shared list fragment: refresh requests them and pushes rows
 * and the loading flag into BehaviorSubjects that the base class subscribes to in onStart. Search
 * does nothing here, so the field is hidden.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.documents

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.usecase.CallUseCase
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.maintenance.list.MaintenanceListFragment
import draugiemgroup.mapon.R
import io.reactivex.subjects.BehaviorSubject
import kotlinx.android.synthetic.main.fragment_maintenance_list.*

/** The documents of one vehicle. */
class MDetailDocumentsFragment : MaintenanceListFragment() {

    // A BehaviorSubject replays its last list to each new subscriber, so rows come back after a
    // stop and start without a reload.
    private val documents = BehaviorSubject.create<List<BaseAdapterItem>>()
    private val loadingState = BehaviorSubject.create<Boolean>()

    override fun items() = documents

    override fun loading() = loadingState

    override fun start() {
        // Loads only when no list has been emitted yet.
        if (!documents.hasValue()) refresh()
    }

    override fun search(phrase: String) {}

    override fun refresh() {
        // Both callbacks turn the spinner off again.
        loadingState.onNext(true)
        // carId is null when the fragment was not made by newInstance.
        val call = maintenanceService.getDocuments(loginManager.getToken(), carId)
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<DocumentsResponse>> {
            override fun onSuccess(response: ApiResponse<DocumentsResponse>) {
                val items = response.data.data.map { DocumentItem(it) }
                // An empty result becomes a single empty-state row.
                documents.onNext(items.ifEmpty { listOf(EmptyStateItem(R.string.maintenance_no_data, null, R.drawable.img_messages_empty, true)) })
                loadingState.onNext(false)
            }

            override fun onError(t: Throwable) {
                // Rows from an earlier load stay shown.
                loadingState.onNext(false)
                apiErrorHandler.handleException(t)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etSearch.visibility = View.GONE
    }

    companion object {
        fun newInstance(carId: String): Fragment = forCar(MDetailDocumentsFragment(), carId)
    }
}
