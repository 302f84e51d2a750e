/*
 * Orders repair costs by ascending dateRepair; a null cost or date sorts before any dated one.
 */
package com.lanmenia.app.ui.maintenance.fragments.repairs.domain.viewmodel

import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.model.RepairCost

class RepairDateComparator : Comparator<RepairCost> {
    override fun compare(l: RepairCost?, r: RepairCost?): Int {
        return compareValues(l?.dateRepair, r?.dateRepair)
    }
}
