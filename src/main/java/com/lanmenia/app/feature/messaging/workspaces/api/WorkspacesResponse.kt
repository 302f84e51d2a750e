/*
 * Body of the workspaces request: a status string and the workspaces.
 */
package com.lanmenia.app.feature.messaging.workspaces.api

import com.lanmenia.app.feature.messaging.workspaces.model.WorkspaceResp

class WorkspacesResponse(val status: String?, val data: List<WorkspaceResp>)
