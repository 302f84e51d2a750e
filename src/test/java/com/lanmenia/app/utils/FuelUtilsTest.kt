/*
 * Robolectric test of FuelUtils.formatAvgFuel, which is expected to return the value as text plus
 * a unit built as the user's volume per 100 of their distance. For example, 8.5 with "mi" and
 * "gal" gives 3.6 gal/100mi, and a zero average is shown as "-".
 */
package com.lanmenia.app.utils

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FuelUtilsTest {

    @Test
    fun averageFuelIsGivenInTheUsersVolumePerHundredOfTheirDistance() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals(Pair("8.5", "l/100km"), FuelUtils.formatAvgFuel(8.5, "km", "l", context))
        assertEquals(Pair("3.6", "gal/100mi"), FuelUtils.formatAvgFuel(8.5, "mi", "gal", context))
        assertEquals(Pair("-", "l/100mi"), FuelUtils.formatAvgFuel(0.0, "mi", "l", context))
    }
}
