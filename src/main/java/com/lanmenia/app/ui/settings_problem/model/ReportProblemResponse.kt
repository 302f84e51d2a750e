/*
 * The server's answer to a problem report, carrying its sent flag.
 */
package com.lanmenia.app.ui.settings_problem.model

class ReportProblemResponse(val sent: Boolean)
