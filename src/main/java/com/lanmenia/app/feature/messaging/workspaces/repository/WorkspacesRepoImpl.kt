/*
 * Loads the workspaces for a key and maps the service result into a Response holding either the
 * list or an ApiError. Checks run in a fixed order: an error from safeApiResult is returned first.
 * Only then is the body's status read, and any outcome other than "success" becomes ResourceError.
 */
package com.lanmenia.app.feature.messaging.workspaces.repository

import com.lanmenia.app.base.network.ApiError
import com.lanmenia.app.base.repository.Response
import com.lanmenia.app.feature.messaging.workspaces.api.WorkspacesService
import com.lanmenia.app.feature.messaging.workspaces.model.WorkspaceResp

class WorkspacesRepoImpl(private val apiService: WorkspacesService) : WorkspacesRepo() {
    override suspend fun getWorkspaces(key: String): Response<List<WorkspaceResp>> {
        val callResult = safeApiResult(
            call = { apiService.getWorkspaces(key) }
        )

        if (callResult.error != null) {
            // Returned before the body is inspected, so an error result never reaches the status
            // check.
            return Response(null, callResult.error)
        }

        // Null data skips the let block and ends at the final ResourceError.
        val workspacesResponse = callResult.value
        workspacesResponse?.let {
            // Only the exact string "success" returns data, so a status of "SUCCESS" still yields
            // ResourceError.
            return when (it.status) {
                "success" -> {
                    Response(it.data, null)
                }

                else -> {
                    Response(null, ApiError.ResourceError())
                }
            }
        }

        return Response(null, ApiError.ResourceError())
    }
}
