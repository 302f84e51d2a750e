/*
 * The repair costs request's answer: the list of repairs.
 */
package com.lanmenia.app.ui.maintenance.fragments.repairs.domain.model

class RepairCostsResponse(val data: List<RepairCost>)
