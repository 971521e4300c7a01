/*
 * Keeps the app's settings, current zone, active flag, event log and last action in one private
 * SharedPreferences file, fetched by name on every call. Setters write with apply(), so later
 * reads in the process see the new value at once. setZone stores a Zone's fields as separate keys,
 * which the zone getters read back one by one. isDuplicate and recordAction together block a
 * repeated action code until resetDedup clears it.
 */
package it.nkey.geofencing

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val NAME = "geofencing_prefs"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_DEVICE_CODE = "device_code"
    private const val KEY_ZONE_ID = "zone_id"
    private const val KEY_ZONE_NAME = "zone_name"
    private const val KEY_ZONE_LAT = "zone_lat"
    private const val KEY_ZONE_LNG = "zone_lng"
    private const val KEY_ZONE_RADIUS = "zone_radius"
    private const val KEY_IS_ACTIVE = "is_active"
    private const val KEY_EVENT_LOG = "event_log"
    private const val KEY_LAST_ACTION = "last_action"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getServerUrl(ctx: Context): String =
        prefs(ctx).getString(KEY_SERVER_URL, "https://geofencing.example") ?: "https://geofencing.example"

    fun setServerUrl(ctx: Context, url: String) {
        prefs(ctx).edit().putString(KEY_SERVER_URL, url).apply()
    }

    fun getDeviceCode(ctx: Context): String =
        prefs(ctx).getString(KEY_DEVICE_CODE, "") ?: ""

    fun setDeviceCode(ctx: Context, code: String) {
        prefs(ctx).edit().putString(KEY_DEVICE_CODE, code).apply()
    }

    /**
     * Returns -1 until setZone has saved a zone, since no other method writes this key.
     */
    fun getZoneId(ctx: Context): Int =
        prefs(ctx).getInt(KEY_ZONE_ID, -1)

    fun getZoneName(ctx: Context): String =
        prefs(ctx).getString(KEY_ZONE_NAME, "") ?: ""

    /**
     * Coordinates are stored as Float, so this Double keeps only Float precision, not the exact
     * value given to setZone.
     */
    fun getZoneLat(ctx: Context): Double =
        prefs(ctx).getFloat(KEY_ZONE_LAT, 0f).toDouble()

    fun getZoneLng(ctx: Context): Double =
        prefs(ctx).getFloat(KEY_ZONE_LNG, 0f).toDouble()

    fun getZoneRadius(ctx: Context): Int =
        prefs(ctx).getInt(KEY_ZONE_RADIUS, 100)

    fun setZone(ctx: Context, zone: Zone) {
        prefs(ctx).edit()
            .putInt(KEY_ZONE_ID, zone.id)
            .putString(KEY_ZONE_NAME, zone.name)
            .putFloat(KEY_ZONE_LAT, zone.latitude.toFloat())
            .putFloat(KEY_ZONE_LNG, zone.longitude.toFloat())
            .putInt(KEY_ZONE_RADIUS, zone.radius)
            .apply()
    }

    fun isActive(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_IS_ACTIVE, false)

    fun setActive(ctx: Context, active: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_IS_ACTIVE, active).apply()
    }

    fun getLog(ctx: Context): String =
        prefs(ctx).getString(KEY_EVENT_LOG, "") ?: ""

    /**
     * Reads, trims and rewrites the whole log string; 50 kept lines plus the new one means the
     * stored log holds at most 51 lines.
     */
    fun appendLog(ctx: Context, line: String) {
        val current = getLog(ctx)
        // Keep the last 50 lines, then add the new one
        val lines = (current.split("\n").takeLast(50) + line).joinToString("\n")
        prefs(ctx).edit().putString(KEY_EVENT_LOG, lines).apply()
    }

    /**
     * True only if an action has been recorded since the last reset and it equals this one; the -1
     * written by resetDedup makes no action a duplicate.
     */
    fun isDuplicate(ctx: Context, action: Int): Boolean {
        val last = prefs(ctx).getInt(KEY_LAST_ACTION, -1)
        return last != -1 && action == last
    }

    fun recordAction(ctx: Context, action: Int) {
        prefs(ctx).edit().putInt(KEY_LAST_ACTION, action).apply()
    }

    fun resetDedup(ctx: Context) {
        prefs(ctx).edit().putInt(KEY_LAST_ACTION, -1).apply()
    }
}
