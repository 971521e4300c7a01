package it.nkey.geofencing

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ApiService {

    private const val TAG = "ApiService"

    /**
     * Fetch all zones from the server.
     * GET /api/zones -> returns JSON array of zones.
     */
    fun fetchZones(serverUrl: String): List<Zone> {
        val endpoint = "${serverUrl.trimEnd('/')}/api/zones"
        val url = URL(endpoint)
        val connection = url.openConnection() as HttpURLConnection

        connection.requestMethod = "GET"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        val zones = mutableListOf<Zone>()

        try {
            val responseCode = connection.responseCode
            // Only exactly 200 is accepted here; any other status, including other 2xx codes such
            // as 204, yields an empty list.
            if (responseCode != 200) {
                Log.e(TAG, "fetchZones: HTTP $responseCode")
                return emptyList()
            }

            val responseText = BufferedReader(InputStreamReader(connection.inputStream))
                .use { it.readText() }

            // A body that is not a JSON array throws here and is caught by the outer handler,
            // giving an empty list rather than a partial one.
            val jsonArray = JSONArray(responseText)
            // An entry with a missing key or wrong type is skipped; the other zones are kept.
            for (i in 0 until jsonArray.length()) {
                try {
                    val obj = jsonArray.getJSONObject(i)
                    zones.add(Zone(
                        obj.getInt("id"),
                        obj.getString("name"),
                        obj.getDouble("latitude"),
                        obj.getDouble("longitude"),
                        obj.getInt("radius")
                    ))
                } catch (e: JSONException) {
                    Log.e(TAG, "fetchZones: zone $i skipped", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchZones error", e)
            return emptyList()
        } finally {
            connection.disconnect()
        }

        return zones
    }

    /**
     * Send an entry/exit event to the server.
     * POST /api/event with JSON body.
     */
    fun sendEvent(serverUrl: String, deviceCode: String, action: Int, zoneId: Int): Boolean {
        val endpoint = "${serverUrl.trimEnd('/')}/api/event"
        val url = URL(endpoint)
        val connection = url.openConnection() as HttpURLConnection

        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        connection.connectTimeout = 15000
        connection.readTimeout = 15000

        val jsonBody = JSONObject().apply {
            put("device_code", deviceCode)
            put("action", action)
            put("zone_id", zoneId)
        }

        try {
            // use closes the writer, and with it the request body stream, before the response code
            // is read.
            OutputStreamWriter(connection.outputStream).use {
                it.write(jsonBody.toString())
                it.flush()
            }

            val responseCode = connection.responseCode
            // Any 2xx counts as success, e.g. 201 or 204; for other codes the body is read from
            // the error stream only so that it can be logged.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }

            Log.d(TAG, "sendEvent: HTTP $responseCode - $response")
            return responseCode in 200..299
        } catch (e: Exception) {
            // Any exception, whether from connecting, writing the body or reading the response,
            // reaches the caller as false.
            Log.e(TAG, "sendEvent error", e)
            return false
        } finally {
            connection.disconnect()
        }
    }
}
