/*
 * After a reboot, if monitoring is marked active and a zone center is stored, registers the
 * geofence again and restarts the foreground service.
 */
package it.nkey.geofencing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!Prefs.isActive(context)) return

        Log.d("BootReceiver", "Re-registering geofence after boot")

        val lat = Prefs.getZoneLat(context)
        val lng = Prefs.getZoneLng(context)
        val radius = Prefs.getZoneRadius(context)

        // A coordinate of exactly 0.0 is taken to mean no stored zone; if either one is zero,
        // nothing is registered, started or logged.
        if (lat != 0.0 && lng != 0.0) {
            GeofenceHelper.addGeofence(context, lat, lng, radius)
            context.startForegroundService(Intent(context, GeofenceService::class.java))
            Prefs.appendLog(context, "Geofencing riavviato dopo boot")
        }
    }
}
