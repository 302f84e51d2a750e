/*
 * Sends a problem report to support: run passes the token, subject, message and the app's package
 * name, version name and version code, in that order, to the service call and returns what execute
 * gives back.
 */
package com.lanmenia.app.ui.settings_problem.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.SupportService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.settings_problem.model.ReportProblemResponse

/** Sends the user's problem report to support. */
class SendProblemReportUseCase(private val service: SupportService) :
    UseCase<SendProblemReportUseCase.Params, ApiResponse<ReportProblemResponse>>() {

    override fun run(params: Params): ApiResponse<ReportProblemResponse> = execute(
        service.sendProblemReport(params.token, params.subject, params.message, params.packageName, params.versionName, params.versionCode)
    )

    /**
     * The token may be null; all other fields are required.
     */
    class Params(
        val token: String?,
        val subject: String,
        val message: String,
        val packageName: String,
        val versionName: String,
        val versionCode: String
    )
}
