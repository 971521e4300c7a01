/*
 * Drives the app's background path under Robolectric: broadcasts go to the manifest's receivers
 * and the service is built directly. Tests save state through Prefs, then check the log, the
 * bodies a TestServer records, notifications and service starts; waitUntil covers sending that
 * ends on worker threads.
 */
package it.nkey.geofencing

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 9–11: the manifest's receivers and the foreground service. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the notification manager's current list rather than a snapshot.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Server, device code, zone 7 named Sede and the active flag: all that a crossing needs before
     * it is sent.
     */
    private fun saveActiveZone(serverUrl: String) {
        Prefs.setServerUrl(app, serverUrl)
        Prefs.setDeviceCode(app, "ABCDE12345")
        Prefs.setZone(app, Zone(7, "Sede", 45.0, 9.0, 200))
        Prefs.setActive(app, true)
    }

    /** The broadcast that Play services sends through GeofenceHelper's PendingIntent. */
    private fun crossing(transition: Int): Intent {
        val geofence = Geofence.Builder().setRequestId("geofencing_zone").setCircularRegion(45.0, 9.0, 200f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()
        // The geofence list extra holds each geofence as marshalled parcel bytes, so the Geofence
        // is written to a Parcel and its bytes are taken before the parcel is recycled.
        val parcel = Parcel.obtain()
        (geofence as Parcelable).writeToParcel(parcel, 0)
        val bytes = parcel.marshall().also { parcel.recycle() }
        // The extras use the keys that GeofencingEvent reads: transition, geofence list and
        // triggering location. The intent names GeofenceReceiver explicitly.
        return Intent(app, GeofenceReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
            .putExtra("com.google.android.location.intent.extra.triggering_location", Location("gps"))
    }

    @Test
    fun zoneCrossingIsLoggedNotifiedAndSentOnceUntilItChanges() =
        TestServer("/api/event" to (200 to """{"status": "ok"}""")).use { server ->
            saveActiveZone(server.url)
            // The first ENTER is logged with a time stamp, posted once with action 1 and zone 7,
            // and notified on the service's channel.
            app.sendBroadcast(crossing(Geofence.GEOFENCE_TRANSITION_ENTER))
            waitUntil { Prefs.getLog(app).endsWith("-> Invio: OK") }
            assertTrue(Prefs.getLog(app).contains(Regex("\\d\\d:\\d\\d:\\d\\d ENTRATA - Sede\n")))
            val body = JSONObject(server.posted.single())
            assertEquals("ABCDE12345", body.getString("device_code"))
            assertEquals(1, body.getInt("action"))
            assertEquals(7, body.getInt("zone_id"))
            val notification = notifications.single()
            assertEquals(GeofenceService.CHANNEL_ID, notification.channelId)
            assertEquals("Geofencing: ENTRATA", notification.extras.getString(Notification.EXTRA_TITLE))

            // A second ENTER repeats the last action, so it is logged as a duplicate and the
            // server still holds only one post.
            app.sendBroadcast(crossing(Geofence.GEOFENCE_TRANSITION_ENTER))
            waitUntil { Prefs.getLog(app).endsWith("ENTRATA - Sede [DUPLICATO IGNORATO]") }
            assertEquals(1, server.posted.size)

            // routes is read on every request, so from here /api/event answers 500. EXIT differs
            // from the last action, so it is still posted with action 0 and its failure is logged.
            server.routes["/api/event"] = 500 to "{}"
            app.sendBroadcast(crossing(Geofence.GEOFENCE_TRANSITION_EXIT))
            waitUntil { Prefs.getLog(app).endsWith("-> Invio: ERRORE") }
            assertEquals(0, JSONObject(server.posted.last()).getInt("action"))
        }

    @Test
    fun bootRestartsGeofencingOnlyWhenActive() {
        // With nothing saved, a boot broadcast starts no service and writes no log. This rests on
        // each test getting a fresh application with empty Prefs.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app.mainLooper).idle()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("", Prefs.getLog(app))

        saveActiveZone("http://127.0.0.1:9")
        // Only fine location is granted here. With an active zone that is enough for the boot
        // restart to start GeofenceService and log it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app.mainLooper).idle()
        assertEquals(GeofenceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(Prefs.getLog(app).endsWith("Geofencing riavviato dopo boot"))
    }

    @Test
    fun serviceRunsInForegroundWithItsNotification() {
        Prefs.setZone(app, Zone(7, "Sede", 45.0, 9.0, 200))
        // Only a zone is saved. Create plus one start command are enough for the service to make
        // its channel and go to the foreground.
        val service = Robolectric.buildService(GeofenceService::class.java).create().startCommand(0, 1).get()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(GeofenceService.CHANNEL_ID))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(GeofenceService.CHANNEL_ID, notification.channelId)
        assertEquals("Monitoraggio: Sede", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
    }
}
