/*
 * Checks how FuelFilterCriteria.isValid combines the vehicle map with the kind-of-change setting,
 * over four fixed changes: two for vehicle 101 and one each for 102 and 999.
 */
package com.lanmenia.app.ui.menu_fuel

import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelChange
import com.lanmenia.app.ui.menu_fuel.filter.model.FuelFilterCriteria
import org.junit.Assert.assertEquals
import org.junit.Test

class FuelFilterCriteriaTest {

    private val refill101 = FuelChange("101", null, "2024-05-01 10:00:00", true, 40.0, 0.0, 0.0)
    private val drain101 = FuelChange("101", null, "2024-05-01 11:00:00", false, -5.0, 0.0, 0.0)
    private val refill102 = FuelChange("102", null, "2024-05-01 12:00:00", true, 40.0, 0.0, 0.0)
    private val refill999 = FuelChange("999", null, "2024-05-01 13:00:00", true, 40.0, 0.0, 0.0)

    /**
     * filter keeps input order, so each expectation lists the survivors in the order refill101,
     * drain101, refill102, refill999.
     */
    private fun FuelFilterCriteria.valid() = listOf(refill101, drain101, refill102, refill999).filter { isValid(it) }

    @Test
    fun isValidChecksTheVehicleAndTheKindOfChange() {
        // The range values 0 and 1 take no part in these checks; the map excludes 102 explicitly
        // and says nothing about 999.
        val criteria = FuelFilterCriteria(0, 1, FuelFilterCriteria.getTypeAll(), hashMapOf("101" to true, "102" to false))
        // a vehicle left off is dropped; one the map does not name counts as chosen
        assertEquals(listOf(refill101, drain101, refill999), criteria.valid())

        criteria.fuelingType = FuelFilterCriteria.getTypeRefill()
        assertEquals(listOf(refill101, refill999), criteria.valid())

        criteria.fuelingType = FuelFilterCriteria.getTypeNoRefill()
        assertEquals(listOf(drain101), criteria.valid())

        // A fuelingType that the test expects to let no change through, not even those of chosen
        // vehicles.
        criteria.fuelingType = 7
        assertEquals(emptyList<FuelChange>(), criteria.valid())
    }
}
