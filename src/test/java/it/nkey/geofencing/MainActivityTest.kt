/*
 * Drives MainActivity through its views under Robolectric: text is typed straight into fields,
 * clicks are performed, and the main looper is idled so posted work runs before assertions. Zone
 * loading and event sending go to a TestServer. waitUntil pumps the looper until their
 * worker-thread results show in the spinner, toasts or result text. Permissions are granted
 * through the application's shadow. Results are checked through Prefs, toasts, started or stopped
 * services and the GeofenceHelper log.
 */
package it.nkey.geofencing

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    /**
     * Idling after the click lets anything the handler posts to the main thread run before the
     * caller asserts.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(mainLooper).idle()
    }

    /**
     * Text of the most recent toast; if a step shows no toast, an older toast is still the answer.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun MainActivity.loadZones(server: TestServer) {
        type(R.id.serverUrlInput, server.url)
        click(R.id.fetchZonesBtn)
        // Three rows: the prompt at position 0 plus the two zones of TWO_ZONES.
        waitUntil { findViewById<Spinner>(R.id.zoneSpinner).count == 3 }
    }

    private fun MainActivity.choose(position: Int) {
        // Idled so the selection's listener has run before the caller checks the zone info.
        findViewById<Spinner>(R.id.zoneSpinner).setSelection(position)
        shadowOf(mainLooper).idle()
    }

    private fun MainActivity.readyToStart(server: TestServer) {
        loadZones(server)
        // Position 1 is Sede, id 7, which the start test expects to find in Prefs.
        choose(1)
        type(R.id.deviceCodeInput, "ABCDE12345")
    }

    /**
     * Fine and background location together; the start button refuses to start without them.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )

    /** The status text, the dot and which of start / stop is shown. */
    private fun MainActivity.assertState(status: Int, dot: Int, active: Boolean) {
        assertEquals(app.getString(status), text(R.id.statusText))
        // The dot's colour is checked as the drawable resource its background was created from.
        assertEquals(dot, shadowOf(findViewById<View>(R.id.statusDot).background).createdFromResId)
        // Exactly one of stop and start is visible: stop while active, start otherwise.
        assertEquals(active, shown(R.id.stopBtn))
        assertEquals(!active, shown(R.id.startBtn))
    }

    /**
     * Messages logged under the GeofenceHelper tag, used to wait until the geofence add or remove
     * has reported back.
     */
    private fun geofenceHelperLog() = ShadowLog.getLogsForTag("GeofenceHelper").map { it.msg }

    @Test
    fun opensFromLauncherWithDefaultsThenWithSavedState() {
        // The manifest's launcher entry must resolve to MainActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ComponentName(app, MainActivity::class.java), launch.component)
        var activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // With empty Prefs the fields show their defaults and the screen is in the idle state.
        assertEquals("https://geofencing.example", activity.text(R.id.serverUrlInput))
        assertEquals("Nessun evento registrato", activity.text(R.id.logText))
        activity.assertState(R.string.status_idle, R.drawable.circle_gray, active = false)

        Prefs.setServerUrl(app, "http://127.0.0.1:9")
        Prefs.setDeviceCode(app, "ABCDE12345")
        Prefs.appendLog(app, "riga salvata")
        Prefs.setActive(app, true)
        // A new activity reads what was saved before it was built: fields, log, and the active
        // state with its green dot.
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("http://127.0.0.1:9", activity.text(R.id.serverUrlInput))
        assertEquals("ABCDE12345", activity.text(R.id.deviceCodeInput))
        assertTrue(activity.text(R.id.logText).endsWith("riga salvata"))
        activity.assertState(R.string.status_active, R.drawable.circle_green, active = true)
    }

    @Test
    fun loadsZonesIntoSpinnerOrTellsWhy() = TestServer("/api/zones" to (200 to TWO_ZONES)).use { server ->
        val activity = open()
        activity.loadZones(server)
        val spinner = activity.findViewById<Spinner>(R.id.zoneSpinner)
        // Position 0 is the prompt; each zone shows as name, latitude, longitude and radius in
        // metres.
        assertEquals(app.getString(R.string.select_zone), spinner.getItemAtPosition(0))
        assertEquals("Sede (45.0, 9.0, 200m)", spinner.getItemAtPosition(1))
        assertEquals("Magazzino (45.5, 9.5, 300m)", spinner.getItemAtPosition(2))
        assertEquals("2 zone caricate", toast())

        // A blank URL is refused at once with a toast, so no wait is needed.
        activity.type(R.id.serverUrlInput, " ")
        activity.click(R.id.fetchZonesBtn)
        assertEquals("Inserisci l'URL del server", toast())

        // After a 500 only the prompt row is left, and the no-zones message is shown.
        server.routes["/api/zones"] = 500 to "errore"
        activity.type(R.id.serverUrlInput, server.url)
        activity.click(R.id.fetchZonesBtn)
        waitUntil { spinner.count == 1 }
        assertEquals(app.getString(R.string.no_zones), toast())
    }

    @Test
    fun choosingZoneShowsItsDataAndPromptHidesIt() = TestServer("/api/zones" to (200 to TWO_ZONES)).use { server ->
        val activity = open()
        activity.loadZones(server)
        activity.choose(2)
        // Position 2 is Magazzino; choosing the prompt again hides the zone info.
        assertEquals("Lat: 45.5, Lng: 9.5, Raggio: 300m", activity.text(R.id.zoneInfo))
        assertTrue(activity.shown(R.id.zoneInfo))
        activity.choose(0)
        assertTrue(!activity.shown(R.id.zoneInfo))
    }

    @Test
    fun grantButtonsRequestPermissionsAndIconsFollowTheAnswer() {
        val activity = open()
        val buttons = listOf(
            Triple(R.id.grantLocationBtn, Manifest.permission.ACCESS_FINE_LOCATION, R.id.permLocationIcon),
            Triple(R.id.grantBackgroundBtn, Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.id.permBackgroundIcon),
            Triple(R.id.grantNotifBtn, Manifest.permission.POST_NOTIFICATIONS, R.id.permNotifIcon),
        )
        // Each button is answered first with a denial, then with a grant. The shadow's permission
        // state and the result array both carry the grant, so the icon changes whichever of the
        // two it follows.
        for ((button, permission, icon) in buttons) {
            activity.click(button)
            val request = shadowOf(activity).lastRequestedPermission
            // The request may carry more than the button's own permission, so both answer arrays
            // are sized to the whole request.
            assertTrue(permission in request.requestedPermissions)
            val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
            assertEquals("\u2717", activity.text(icon))

            shadowOf(app).grantPermissions(*request.requestedPermissions)
            val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
            assertEquals("\u2713", activity.text(icon))
        }
    }

    @Test
    fun startChecksFieldsThenStartsGeofencing() = TestServer("/api/zones" to (200 to TWO_ZONES)).use { server ->
        val activity = open()
        // The checks run in order: this code is refused, then a valid code without a zone, then
        // missing permissions. None of these steps marks geofencing active.
        activity.type(R.id.deviceCodeInput, "ABC-123456")
        activity.click(R.id.startBtn)
        assertEquals(app.getString(R.string.error_device_code), toast())

        activity.type(R.id.deviceCodeInput, "ABCDE12345")
        activity.click(R.id.startBtn)
        assertEquals(app.getString(R.string.error_no_zone), toast())

        activity.readyToStart(server)
        activity.click(R.id.startBtn)
        assertEquals("Concedi tutti i permessi di posizione prima", toast())
        assertTrue(!Prefs.isActive(app))

        // With both permissions granted, start saves the server, device code and zone id 7, and
        // starts GeofenceService.
        grantLocation()
        activity.click(R.id.startBtn)
        assertTrue(Prefs.isActive(app))
        assertEquals(server.url, Prefs.getServerUrl(app))
        assertEquals("ABCDE12345", Prefs.getDeviceCode(app))
        assertEquals(7, Prefs.getZoneId(app))
        assertEquals(GeofenceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The log and state are checked only after GeofenceHelper has reported on the geofence
        // add.
        waitUntil { "Geofence add failed" in geofenceHelperLog() }
        assertTrue(activity.text(R.id.logText).endsWith("Geofencing avviato - Sede"))
        activity.assertState(R.string.status_active, R.drawable.circle_green, active = true)
    }

    @Test
    fun stopEndsGeofencing() = TestServer("/api/zones" to (200 to TWO_ZONES)).use { server ->
        val activity = open()
        activity.readyToStart(server)
        grantLocation()
        activity.click(R.id.startBtn)
        // Stop clears the active flag and stops the service. Once the remove is reported, it logs
        // the stop and shows the gray stopped state.
        activity.click(R.id.stopBtn)
        assertTrue(!Prefs.isActive(app))
        assertEquals(GeofenceService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        waitUntil { "Geofence remove failed" in geofenceHelperLog() }
        assertTrue(activity.text(R.id.logText).endsWith("Geofencing fermato"))
        activity.assertState(R.string.status_stopped, R.drawable.circle_gray, active = false)
    }

    @Test
    fun testSectionUnlocksOnlyWithRightPassword() {
        val activity = open()
        // A wrong password leaves the test buttons hidden.
        activity.type(R.id.testPasswordInput, "sbagliata")
        activity.click(R.id.testUnlockBtn)
        assertEquals("Password errata", toast())
        assertTrue(!activity.shown(R.id.testButtonsRow))

        // The right password swaps the password row for the test buttons.
        activity.type(R.id.testPasswordInput, "TEST_PASSWORD_PLACEHOLDER")
        activity.click(R.id.testUnlockBtn)
        assertTrue(activity.shown(R.id.testButtonsRow) && !activity.shown(R.id.testPasswordRow))
        assertEquals("Test sbloccato. Pronto.", activity.text(R.id.testResultText))
    }

    @Test
    fun testEventIsPostedAndItsOutcomeShown() = TestServer(
        "/api/zones" to (200 to TWO_ZONES), "/api/event" to (200 to """{"status": "ok"}"""),
    ).use { server ->
        val activity = open()
        activity.loadZones(server)
        // Position 2 makes the test event carry zone 8.
        activity.choose(2)
        activity.type(R.id.deviceCodeInput, "ABCDE12345")
        activity.type(R.id.testPasswordInput, "TEST_PASSWORD_PLACEHOLDER")
        activity.click(R.id.testUnlockBtn)

        // A test ENTER is posted with action 1 and logged with the [TEST] prefix.
        activity.click(R.id.testEnterBtn)
        waitUntil { activity.text(R.id.testResultText).startsWith("TEST ENTRATA inviato con successo") }
        val body = JSONObject(server.posted.single())
        assertEquals("ABCDE12345", body.getString("device_code"))
        assertEquals(1, body.getInt("action"))
        assertEquals(8, body.getInt("zone_id"))
        assertTrue(activity.text(R.id.logText).endsWith("[TEST] ENTRATA - Magazzino"))

        // From here the server answers 400. The EXIT is still posted with action 0, and the result
        // text reports the error.
        server.routes["/api/event"] = 400 to """{"error": "unknown zone_id"}"""
        activity.click(R.id.testExitBtn)
        waitUntil { activity.text(R.id.testResultText).startsWith("ERRORE invio test USCITA") }
        assertEquals(0, JSONObject(server.posted.last()).getInt("action"))
    }
}
