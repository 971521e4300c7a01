/*
 * A foreground service that keeps the app running, with an ongoing notification naming the
 * monitored zone. onCreate creates the notification channel before onStartCommand calls
 * startForeground with it. GeofenceReceiver posts its event notifications to the same channel.
 */
package it.nkey.geofencing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

class GeofenceService : Service() {

    companion object {
        private const val TAG = "GeofenceService"
        const val CHANNEL_ID = "geofencing_channel"
        const val NOTIFICATION_ID = 1
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val zoneName = Prefs.getZoneName(this)
        val notification = buildNotification(zoneName)
        // This runs on each start command, so starting the service again refreshes the zone name
        // shown.
        startForeground(NOTIFICATION_ID, notification)
        Log.d(TAG, "Foreground service started for zone: $zoneName")
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, and it is not used here.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service stopped")
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification silent; creating a channel again with an
        // existing id does not change it.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Servizio di monitoraggio geofencing"
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(zoneName: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the ongoing notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText("Monitoraggio: $zoneName")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }
}
