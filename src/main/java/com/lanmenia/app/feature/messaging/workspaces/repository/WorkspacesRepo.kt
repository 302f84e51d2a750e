package com.lanmenia.app.feature.messaging.workspaces.repository

import com.lanmenia.app.base.repository.BaseRepository
import com.lanmenia.app.base.repository.Response
import com.lanmenia.app.feature.messaging.workspaces.model.WorkspaceResp

/** The workspaces the user's conversations are kept in. */
abstract class WorkspacesRepo : BaseRepository {
    abstract suspend fun getWorkspaces(key: String): Response<List<WorkspaceResp>>
}
