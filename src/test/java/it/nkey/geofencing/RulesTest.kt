/*
 * Checks in isolation the rules that the background and screen tests rest on: zone parsing against
 * a TestServer, the log's length limit and the duplicate check.
 */
package it.nkey.geofencing

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: ApiService's parsing and Prefs' log and duplicate check. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun oneZoneWithMissingKeyIsSkippedAndTheOthersKept() {
        // Zone 2 has no radius, so fetchZones drops it and keeps 1 and 3 in order.
        val zones = """[{"id": 1, "name": "A", "latitude": 45.0, "longitude": 9.0, "radius": 100},
            {"id": 2, "name": "B", "latitude": 45.0, "longitude": 9.0}, {"id": 3, "name": "C", "latitude": 46.0, "longitude": 9.0, "radius": 50}]"""
        TestServer("/api/zones" to (200 to zones)).use { assertEquals(listOf(1, 3), ApiService.fetchZones(it.url).map { z -> z.id }) }
    }

    @Test
    fun logKeepsTheLastLines() {
        for (i in 1..60) Prefs.appendLog(app, "riga $i")
        val lines = Prefs.getLog(app).split("\n")
        assertEquals(51, lines.size)
        assertEquals("riga 10", lines.first())
        assertEquals("riga 60", lines.last())
    }

    @Test
    fun onlyARepeatOfTheLastActionIsDuplicateUntilReset() {
        // Only the action last recorded counts as a duplicate. Nothing does before a record, and
        // resetDedup clears it.
        assertFalse(Prefs.isDuplicate(app, 1))
        Prefs.recordAction(app, 1)
        assertTrue(Prefs.isDuplicate(app, 1))
        assertFalse(Prefs.isDuplicate(app, 0))
        Prefs.resetDedup(app)
        assertFalse(Prefs.isDuplicate(app, 1))
    }
}
