/*
 * Single-screen Android UI that sets up and controls geofence monitoring for one chosen zone. The
 * user enters a server URL and a ten-character device code, then loads zones from the server into
 * a spinner on a background thread and picks one. Start saves the settings to Prefs, registers the
 * geofence through GeofenceHelper and launches GeofenceService; stop undoes those steps. Prefs is
 * the shared state: it restores the inputs and the active or idle display on creation and supplies
 * the event log shown on screen. A password-gated test section posts manual enter and exit events
 * through ApiService without starting monitoring.
 */
package it.nkey.geofencing

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class MainActivity : AppCompatActivity() {

    private lateinit var serverUrlInput: TextInputEditText
    private lateinit var deviceCodeInput: TextInputEditText
    private lateinit var zoneSpinner: Spinner
    private lateinit var zoneInfo: TextView
    private lateinit var startBtn: MaterialButton
    private lateinit var stopBtn: MaterialButton
    private lateinit var statusDot: View
    private lateinit var statusText: TextView
    private lateinit var logText: TextView
    private lateinit var permLocationIcon: TextView
    private lateinit var permBackgroundIcon: TextView
    private lateinit var permNotifIcon: TextView

    private lateinit var testPasswordInput: TextInputEditText
    private lateinit var testUnlockBtn: MaterialButton
    private lateinit var testPasswordRow: LinearLayout
    private lateinit var testButtonsRow: LinearLayout
    private lateinit var testEnterBtn: MaterialButton
    private lateinit var testExitBtn: MaterialButton
    private lateinit var testResultText: TextView

    /**
     * zones holds the last fetched list, in the same order as the spinner entries after the
     * prompt; selectedZone is null whenever the prompt is selected.
     */
    private var zones: List<Zone> = emptyList()
    private var selectedZone: Zone? = null

    /**
     * The launchers are property initializers because registerForActivityResult must be called
     * before the activity is started. Each callback ignores the grant result and redraws all three
     * icons from a fresh permission check.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { updatePermissionUI() }

    private val backgroundPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { updatePermissionUI() }

    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { updatePermissionUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        serverUrlInput = findViewById(R.id.serverUrlInput)
        deviceCodeInput = findViewById(R.id.deviceCodeInput)
        zoneSpinner = findViewById(R.id.zoneSpinner)
        zoneInfo = findViewById(R.id.zoneInfo)
        startBtn = findViewById(R.id.startBtn)
        stopBtn = findViewById(R.id.stopBtn)
        statusDot = findViewById(R.id.statusDot)
        statusText = findViewById(R.id.statusText)
        logText = findViewById(R.id.logText)
        permLocationIcon = findViewById(R.id.permLocationIcon)
        permBackgroundIcon = findViewById(R.id.permBackgroundIcon)
        permNotifIcon = findViewById(R.id.permNotifIcon)

        // Restore saved state
        serverUrlInput.setText(Prefs.getServerUrl(this))
        deviceCodeInput.setText(Prefs.getDeviceCode(this))
        logText.text = Prefs.getLog(this).ifEmpty { "Nessun evento registrato" }
        // If monitoring was left active in Prefs, the screen opens in the active state, so Stop is
        // offered instead of Start.
        if (Prefs.isActive(this)) {
            showActiveState()
        }

        findViewById<MaterialButton>(R.id.fetchZonesBtn).setOnClickListener { fetchZones() }
        // Zone selection handled by Spinner

        zoneSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, v: View?, pos: Int, l: Long) {
                // Position 0 is the prompt that fetchZones inserts, so position p maps to zones[p
                // - 1]. For example, with three zones, position 3 selects zones[2]. The size check
                // keeps the index inside zones.
                if (pos > 0 && pos <= zones.size) {
                    selectedZone = zones[pos - 1]
                    val z = selectedZone!!
                    zoneInfo.text = "Lat: ${z.latitude}, Lng: ${z.longitude}, Raggio: ${z.radius}m"
                    zoneInfo.visibility = View.VISIBLE
                } else {
                    selectedZone = null
                    zoneInfo.visibility = View.GONE
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        startBtn.setOnClickListener { startGeofencing() }
        stopBtn.setOnClickListener { stopGeofencing() }

        findViewById<MaterialButton>(R.id.grantLocationBtn).setOnClickListener {
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }

        findViewById<MaterialButton>(R.id.grantBackgroundBtn).setOnClickListener {
            // Background location is a separate runtime permission only from Android 10 (Q). On
            // older versions this button does nothing and hasBackgroundPermission reports true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }

        findViewById<MaterialButton>(R.id.grantNotifBtn).setOnClickListener {
            // Notification permission exists only from Android 13 (TIRAMISU). Below that, the
            // button does nothing and hasNotifPermission reports true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Test section
        testPasswordInput = findViewById(R.id.testPasswordInput)
        testUnlockBtn = findViewById(R.id.testUnlockBtn)
        testPasswordRow = findViewById(R.id.testPasswordRow)
        testButtonsRow = findViewById(R.id.testButtonsRow)
        testEnterBtn = findViewById(R.id.testEnterBtn)
        testExitBtn = findViewById(R.id.testExitBtn)
        testResultText = findViewById(R.id.testResultText)

        testUnlockBtn.setOnClickListener {
            // An exact string match with TEST_PASSWORD hides the password row and shows the enter
            // and exit buttons. Nothing hides them again for the life of this activity instance.
            if (testPasswordInput.text.toString() == TEST_PASSWORD) {
                testPasswordRow.visibility = View.GONE
                testButtonsRow.visibility = View.VISIBLE
                testResultText.visibility = View.VISIBLE
                testResultText.text = "Test sbloccato. Pronto."
                testResultText.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
            } else {
                Toast.makeText(this, "Password errata", Toast.LENGTH_SHORT).show()
            }
        }

        // Entry sends action code 1 and exit sends 0; sendTestEvent uses the same codes to choose
        // its label.
        testEnterBtn.setOnClickListener { sendTestEvent(1) }
        testExitBtn.setOnClickListener { sendTestEvent(0) }

        updatePermissionUI()
    }

    /**
     * Permissions can change outside the app, for example in system settings, so the icons and the
     * log are re-read each time the activity comes to the front.
     */
    override fun onResume() {
        super.onResume()
        updatePermissionUI()
        logText.text = Prefs.getLog(this).ifEmpty { "Nessun evento registrato" }
    }

    /**
     * Only ACCESS_FINE_LOCATION counts as granted here, while the grant button requests fine and
     * coarse together.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun hasBackgroundPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
        } else true
    }

    private fun hasNotifPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
        } else true
    }

    private fun updatePermissionUI() {
        setIcon(permLocationIcon, hasLocationPermission())
        setIcon(permBackgroundIcon, hasBackgroundPermission())
        setIcon(permNotifIcon, hasNotifPermission())
    }

    private fun setIcon(view: TextView, granted: Boolean) {
        // A check mark in green means granted; a cross in red means missing.
        view.text = if (granted) "\u2713" else "\u2717"
        view.setTextColor(
            ContextCompat.getColor(this, if (granted) android.R.color.holo_green_dark else android.R.color.holo_red_dark)
        )
    }

    private fun fetchZones() {
        val url = serverUrlInput.text.toString().trim()
        if (url.isEmpty()) {
            Toast.makeText(this, "Inserisci l'URL del server", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "Caricamento zone...", Toast.LENGTH_SHORT).show()

        // The network call runs on a plain background thread. All view updates are posted back
        // with runOnUiThread because views may only be touched on the main thread. An empty result
        // still rebuilds the spinner, with just the prompt, and shows the no-zones toast.
        kotlin.concurrent.thread {
            val result = ApiService.fetchZones(url)
            runOnUiThread {
                zones = result
                // Putting the prompt first shifts spinner indices by one relative to zones, which
                // matches onItemSelected. Setting a new adapter replaces the previous list of
                // choices.
                val names = mutableListOf(getString(R.string.select_zone))
                names.addAll(result.map { it.toString() })
                val adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                zoneSpinner.adapter = adapter
                if (result.isEmpty()) {
                    Toast.makeText(this, getString(R.string.no_zones), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "${result.size} zone caricate", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun startGeofencing() {
        val deviceCode = deviceCodeInput.text.toString().trim()
        // After trimming, the device code must be exactly ten characters, each passing
        // Char.isLetterOrDigit. For example, "AB12CD34EF" passes, "AB12-CD34E" fails on the dash
        // and "AB12CD34E" fails on length.
        if (deviceCode.length != 10 || !deviceCode.all { it.isLetterOrDigit() }) {
            Toast.makeText(this, getString(R.string.error_device_code), Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedZone == null) {
            Toast.makeText(this, getString(R.string.error_no_zone), Toast.LENGTH_SHORT).show()
            return
        }
        // The checks run in order: device code, zone, then permissions, so only the first failure
        // is reported. Notification permission is not required to start.
        if (!hasLocationPermission() || !hasBackgroundPermission()) {
            Toast.makeText(this, "Concedi tutti i permessi di posizione prima", Toast.LENGTH_LONG).show()
            return
        }

        val zone = selectedZone!!
        // Unlike fetchZones and sendTestEvent, no emptiness check is made on the URL here.
        val serverUrl = serverUrlInput.text.toString().trim()

        // Save config
        Prefs.setServerUrl(this, serverUrl)
        Prefs.setDeviceCode(this, deviceCode)
        Prefs.setZone(this, zone)
        Prefs.setActive(this, true)
        Prefs.resetDedup(this)

        // Add geofence
        GeofenceHelper.addGeofence(this, zone.latitude, zone.longitude, zone.radius)

        // Start foreground service
        startForegroundService(Intent(this, GeofenceService::class.java))

        Prefs.appendLog(this, "Geofencing avviato - ${zone.name}")
        showActiveState()
        Toast.makeText(this, "Geofencing attivo per ${zone.name}", Toast.LENGTH_LONG).show()
    }

    private fun stopGeofencing() {
        // Stop removes the geofence, clears the active flag, and calls resetDedup as start does.
        // It then stops the service and finishes with the log entry and the idle UI.
        GeofenceHelper.removeGeofence(this)
        Prefs.setActive(this, false)
        Prefs.resetDedup(this)
        stopService(Intent(this, GeofenceService::class.java))
        Prefs.appendLog(this, "Geofencing fermato")
        showIdleState()
        Toast.makeText(this, "Geofencing fermato", Toast.LENGTH_SHORT).show()
    }

    /**
     * The current field values are checked, not the saved Prefs, using the same device-code and
     * zone rules as startGeofencing. No permissions or active monitoring are needed. The action is
     * passed unchanged to ApiService.sendEvent together with the selected zone's id.
     */
    private fun sendTestEvent(action: Int) {
        val serverUrl = serverUrlInput.text.toString().trim()
        val deviceCode = deviceCodeInput.text.toString().trim()
        if (serverUrl.isEmpty()) {
            Toast.makeText(this, "Inserisci l'URL del server", Toast.LENGTH_SHORT).show()
            return
        }
        if (deviceCode.length != 10 || !deviceCode.all { it.isLetterOrDigit() }) {
            Toast.makeText(this, getString(R.string.error_device_code), Toast.LENGTH_SHORT).show()
            return
        }
        // The zone is captured in a local val, so the background thread uses the zone chosen at
        // tap time even if the spinner changes meanwhile.
        val zone = selectedZone
        if (zone == null) {
            Toast.makeText(this, getString(R.string.error_no_zone), Toast.LENGTH_SHORT).show()
            return
        }

        val label = if (action == 1) "ENTRATA" else "USCITA"
        // Both buttons stay disabled until the request returns, so this screen has at most one
        // test send in flight at a time.
        testEnterBtn.isEnabled = false
        testExitBtn.isEnabled = false
        testResultText.text = "Invio test $label..."
        testResultText.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray))

        kotlin.concurrent.thread {
            val success = ApiService.sendEvent(serverUrl, deviceCode, action, zone.id)
            runOnUiThread {
                testEnterBtn.isEnabled = true
                testExitBtn.isEnabled = true
                if (success) {
                    testResultText.text = "TEST $label inviato con successo\nZona: ${zone.name} | Device: $deviceCode"
                    testResultText.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
                    // Only successful test sends are logged, tagged [TEST], and the log view is
                    // refreshed at once.
                    Prefs.appendLog(this, "[TEST] $label - ${zone.name}")
                    logText.text = Prefs.getLog(this)
                } else {
                    testResultText.text = "ERRORE invio test $label\nVerifica URL server e connessione"
                    testResultText.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
                }
            }
        }
    }

    /**
     * The active and idle states differ only in dot colour, status text and which of Start or Stop
     * is visible. Both re-read the log, so the entry appended just before is shown.
     */
    private fun showActiveState() {
        statusDot.setBackgroundResource(R.drawable.circle_green)
        statusText.text = getString(R.string.status_active)
        startBtn.visibility = View.GONE
        stopBtn.visibility = View.VISIBLE
        logText.text = Prefs.getLog(this).ifEmpty { "Nessun evento registrato" }
    }

    private fun showIdleState() {
        statusDot.setBackgroundResource(R.drawable.circle_gray)
        statusText.text = getString(R.string.status_stopped)
        startBtn.visibility = View.VISIBLE
        stopBtn.visibility = View.GONE
        logText.text = Prefs.getLog(this).ifEmpty { "Nessun evento registrato" }
    }

    companion object {
        private const val TEST_PASSWORD = "TEST_PASSWORD_PLACEHOLDER"
    }
}
