/*
 * A workspace as getWorkspaces returns it: its id and its name.
 */
package com.lanmenia.app.feature.messaging.workspaces.model

class WorkspaceResp(val id: Int, val name: String)
