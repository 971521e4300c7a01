/*
 * Registers and removes the single monitored circular zone with Play services geofencing.
 * addGeofence and removeGeofence both build the same broadcast PendingIntent, with request code 0
 * and the same GeofenceReceiver intent, so removal cancels exactly what was added. Transitions are
 * delivered to GeofenceReceiver. Both calls return at once, and their outcome is only logged.
 */
package it.nkey.geofencing

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

object GeofenceHelper {

    private const val TAG = "GeofenceHelper"
    /**
     * One fixed request id means a later addGeofence replaces the earlier zone instead of adding a
     * second one.
     */
    private const val GEOFENCE_ID = "geofencing_zone"

    private fun getClient(ctx: Context): GeofencingClient {
        return LocationServices.getGeofencingClient(ctx)
    }

    private fun getPendingIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, GeofenceReceiver::class.java)
        // FLAG_MUTABLE lets Play services attach the transition extras that
        // GeofencingEvent.fromIntent reads.
        return PendingIntent.getBroadcast(
            ctx, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    fun addGeofence(ctx: Context, lat: Double, lng: Double, radius: Int) {
        // Without fine location permission the method returns after logging, and the caller gets
        // no signal that nothing was registered.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "Missing location permission")
            return
        }

        val geofence = Geofence.Builder()
            .setRequestId(GEOFENCE_ID)
            .setCircularRegion(lat, lng, radius.toFloat())
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(
                Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
            )
            .setNotificationResponsiveness(60000) // 1 minuto
            .build()

        // An initial trigger of 0 means that registering while already inside the circle fires no
        // ENTER until the device leaves and comes back.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofence(geofence)
            .build()

        getClient(ctx).addGeofences(request, getPendingIntent(ctx))
            .addOnSuccessListener {
                Log.d(TAG, "Geofence added: $lat, $lng, ${radius}m")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Geofence add failed", e)
            }
    }

    fun removeGeofence(ctx: Context) {
        getClient(ctx).removeGeofences(getPendingIntent(ctx))
            .addOnSuccessListener {
                Log.d(TAG, "Geofence removed")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Geofence remove failed", e)
            }
    }
}
