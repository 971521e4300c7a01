/*
 * Handles geofence transition broadcasts: each ENTER or EXIT becomes action 1 or 0, is checked
 * against Prefs for a duplicate, then logged, shown as a notification and posted to the server.
 * Zone, server and device values all come from Prefs, not from the event. The HTTP call runs on a
 * new thread under goAsync, and the broadcast is finished in a finally block, so it ends even when
 * the call fails.
 */
package it.nkey.geofencing

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GeofenceReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "GeofenceReceiver"
        private const val EVENT_NOTIFICATION_ID = 100
    }

    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent)

        if (event == null || event.hasError()) {
            Log.e(TAG, "Geofence event error: ${event?.errorCode}")
            return
        }

        val transition = event.geofenceTransition
        // Only ENTER and EXIT are requested in GeofenceHelper; any other transition returns
        // without logging or sending.
        val action = when (transition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> 1
            Geofence.GEOFENCE_TRANSITION_EXIT -> 0
            else -> return
        }

        val actionLabel = if (action == 1) "ENTRATA" else "USCITA"
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.ITALY)
        val timestamp = sdf.format(Date())
        val zoneName = Prefs.getZoneName(context)

        // Anti-duplicate check
        if (Prefs.isDuplicate(context, action)) {
            Log.d(TAG, "SKIPPED duplicate $actionLabel (same action within 2 min)")
            Prefs.appendLog(context, "$timestamp $actionLabel - $zoneName [DUPLICATO IGNORATO]")
            return
        }

        val serverUrl = Prefs.getServerUrl(context)
        val deviceCode = Prefs.getDeviceCode(context)
        val zoneId = Prefs.getZoneId(context)

        Log.d(TAG, "$actionLabel - zona: $zoneName, device: $deviceCode")
        Prefs.appendLog(context, "$timestamp $actionLabel - $zoneName")
        // Only events that passed the duplicate check are recorded; skipped ones are logged but
        // never recorded or sent.
        Prefs.recordAction(context, action)

        // Show local notification
        showEventNotification(context, actionLabel, zoneName, timestamp)

        // Send to API in background thread
        val pendingResult = goAsync()
        // A receiver runs on the main thread, where blocking network I/O is not allowed, so the
        // call moves to a worker thread; serverUrl and the other values are read before it starts.
        Thread {
            try {
                val success = ApiService.sendEvent(serverUrl, deviceCode, action, zoneId)
                val status = if (success) "OK" else "ERRORE"
                Log.d(TAG, "API call: $status")
                Prefs.appendLog(context, "$timestamp  -> Invio: $status")
            } catch (e: Exception) {
                Log.e(TAG, "API call exception", e)
                Prefs.appendLog(context, "$timestamp  -> Invio: ERRORE (${e.message})")
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    private fun showEventNotification(context: Context, actionLabel: String, zone: String, time: String) {
        try {
            // CHANNEL_ID is the channel created in GeofenceService.onCreate, so this notification
            // takes that channel's low importance, whatever priority is set here.
            val notification = NotificationCompat.Builder(context, GeofenceService.CHANNEL_ID)
                .setContentTitle("Geofencing: $actionLabel")
                .setContentText("$zone - $time")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Ids range over 100..149: a clock ending in ...1234 ms gives 1234 % 50 = 34 and id
            // 134, and two events with the same remainder replace each other.
            nm.notify(EVENT_NOTIFICATION_ID + (System.currentTimeMillis() % 50).toInt(), notification)
        } catch (e: Exception) {
            Log.e(TAG, "Notification error", e)
        }
    }
}
