/*
 * Drives the territories list: start loads territories and hands the view a row each, a tap
 * remembers the territory and opens its editor, and onActivityResult acts on the editor's answer;
 * every server call goes through request.
 */
package com.lanmenia.app.ui.settings_territories

import android.app.Activity
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.CallUseCase
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.TerritoryService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.add_teritory.AddTerritoryActivity
import com.lanmenia.app.ui.menu_car_map.domain.model.Territory
import draugiemgroup.mapon.R
import retrofit2.Call

/**
 * The user's territories from the server. A tap opens the territory for editing; when that screen
 * saved, the list is loaded again, and when it asked to delete, the territory is deleted on the server
 * and leaves the list.
 */
class TerritoriesPresenter(
    private val view: TerritoriesView,
    private val service: TerritoryService,
    private val loginManager: LoginManager,
    private val apiErrorHandler: ApiErrorHandler
) : TerritoriesContractPresenter {

    private var territories: List<Territory> = emptyList()
    /**
     * The territory whose edit screen is open; onActivityResult reads and clears it.
     */
    private var opened: Territory? = null

    /**
     * Building the presenter attaches it to the view, so the view holds it from construction on.
     */
    init {
        view.setPresenter(this)
    }

    override fun start() {
        request(service.getTerritories(loginManager.getToken())) { response ->
            territories = response.territories
            view.setAdapterData(territories.map { TerritoryItem(it) })
        }
    }

    override fun getItemClickListener() = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
            // An id not among the loaded territories leaves opened null and opens nothing.
            opened = territories.firstOrNull { it.id == id }
            opened?.let { view.openEditTerritory(it) }
        }
    }

    override fun getRequestCode() = REQUEST_CODE

    override fun onActivityResult(requestCode: Int, resultCode: Int) {
        // Results for other request codes belong to other screens and are ignored.
        if (requestCode != REQUEST_CODE) return
        val territory = opened
        // Cleared before acting, so a later result cannot act on the same territory again.
        opened = null
        when (resultCode) {
            // Saved: the whole list is fetched again rather than patched.
            Activity.RESULT_OK -> start()
            AddTerritoryActivity.RESULT_DELETE -> if (territory != null) {
                request(service.deleteTerritory(loginManager.getToken(), territory.id)) {
                    // Only after the server confirms the deletion is the territory dropped from
                    // the local list and from the view.
                    territories = territories - territory
                    view.removeTerritory(territory.id)
                    view.showToast(R.string.territory_deleted)
                }
            }
        }
    }

    /** Runs the call with the loader shown; the answer reaches the view only while it is active. */
    private fun <T> request(call: Call<ApiResponse<T>>, onData: (T) -> Unit) {
        view.toggleLoader(true)
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<T>> {
            override fun onSuccess(response: ApiResponse<T>) {
                // When the view is no longer active the answer is dropped and the loader left as
                // it is.
                if (!view.isActive()) return
                view.toggleLoader(false)
                onData(response.data)
            }

            override fun onError(t: Throwable) {
                if (!view.isActive()) return
                view.toggleLoader(false)
                apiErrorHandler.handleException(t)
            }
        })
    }

    companion object {
        private const val REQUEST_CODE = 3301
    }
}
