/*
 * Wraps the per-vehicle route rows that the routes report returns.
 */
package com.lanmenia.app.ui.reports_routes.domain.model

class ReportsRoutesResponse(val data: List<ReportRoute>)
