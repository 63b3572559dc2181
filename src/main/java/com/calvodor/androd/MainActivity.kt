/*
 * Runs the single screen of a Bluetooth LE fan controller app and connects it through the
 * BleManager returned by getInstance. onCreate checks that Bluetooth is on, registers listeners,
 * and then checks permissions and (below Android S) location services before scanning starts. The
 * listeners update the readings, the slider and the auto-hold indicator, and keep controls
 * disabled while not connected or while calibrating. Slider and button actions are sent as named
 * commands with an integer value. A shared Handler and Runnable disconnect BLE 30 seconds after
 * the screen turns off or the activity pauses, and onResume cancels that and rescans when not
 * connected.
 */
package com.calvodor.androd

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {
    private lateinit var bleManager: BleManager
    /**
     * Last FanState received, or null before the first one arrives; the toggle buttons derive the
     * value to send from it and the diagnostics dialog reports it.
     */
    private var currentState: FanState? = null
    /**
     * Set true just before the setup activity is launched and false in its result callback, so
     * repeated auth or setup-code events open only one setup screen.
     */
    private var isSetupActivityShowing = false
    private var logoTapCount = 0
    private var lastLogoTapTime = 0L
    
    // Screen/App lifecycle management for background disconnect
    private var disconnectHandler: Handler? = null
    /**
     * Created together with disconnectHandler in onCreate. When onCreate returns early, both stay
     * null, and the safe call on the handler skips the whole call, so the `!!` on this runnable is
     * never evaluated.
     */
    private var disconnectRunnable: Runnable? = null
    private var screenReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * Used for both the screen-off timer and the onPause timer, in milliseconds.
         */
        private const val BACKGROUND_DISCONNECT_DELAY = 30000L // 30 seconds
    }

    // Listen for connection events so we can disable UI when not connected
    private val connectionListener: (Boolean) -> Unit = { connected ->
        runOnUiThread {
            // Posted to the main thread because it touches views. Controls follow the connection,
            // so a drop disables the slider and both buttons until the next true.
            setControlsEnabled(connected)
            if (!connected) Toast.makeText(this, "Reconnecting...", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Every state update refreshes the cached state and the UI first. It then handles the
     * calibration prompt and the calibrating dialog, which both depend on the new state.
     */
    private val stateListener: (FanState) -> Unit = { state ->
        runOnUiThread {
            currentState = state
            updateUI(state)

            // If no calibration data present, prompt the user once to calibrate
            if (!calibrationPromptShown && !state.hasCalibration) {
                // The flag is an instance field and is not saved anywhere, so a new activity
                // instance can show the prompt again.
                calibrationPromptShown = true
                AlertDialog.Builder(this)
                    .setTitle("Calibration recommended")
                    .setMessage("It looks like the controller has not been calibrated yet. Calibration makes sure that the fan speed settings correspond to actual speeds. It will take around a minute, during which the fan has to remain open. Would you like to calibrate now?")
                    .setPositiveButton("Calibrate") { _, _ ->
                        Toast.makeText(this, "Sending calibrate...", Toast.LENGTH_SHORT).show()
                        bleManager.sendCommand("calibrate", 0) { ok ->
                            runOnUiThread {
                                Toast.makeText(this, if (ok) "Calibrate sent" else "Calibrate failed", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    .setNegativeButton("Skip") { dialog, _ -> dialog.dismiss() }
                    .show()
            }

            // While calibrating, one non-cancelable dialog is created and the controls stay
            // disabled, even if the connection listener enables them in between. When calibration
            // ends, the dialog is dismissed, and the controls are set to match isConnected.
            if (state.isCalibrating) {
                // Show blocking dialog while calibrating
                if (calibratingDialog == null) {
                    calibratingDialog = AlertDialog.Builder(this)
                        .setTitle("Calibrating…")
                        .setMessage("Calibration in progress. This can take up to a minute. Do not use the remote or the button panel on the fan. Keep the fan powered on while calibrating.")
                        .setCancelable(false)
                        .create()
                    calibratingDialog?.show()
                }
                setControlsEnabled(false)
            } else {
                // dismiss if present
                calibratingDialog?.let { dlg ->
                    try { dlg.dismiss() } catch (_: Exception) {}
                    // Cleared even if dismiss threw, so the next calibration builds a fresh
                    // dialog.
                    calibratingDialog = null
                }
                setControlsEnabled(bleManager.isConnected())
            }
        }
    }

    /**
     * Non-null only while a calibration dialog is on screen; the state listener creates and clears
     * it.
     */
    private var calibratingDialog: AlertDialog? = null
    private var calibrationPromptShown = false

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        // Scanning continues only if every requested permission was granted; a single denial only
        // logs, and no scan starts.
        if (!allGranted) {
            Log.e("BLE", "Required permissions not granted")
        } else {
            checkLocationEnabledAndStart()
        }
    }

    private val setupActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isSetupActivityShowing = false
        // RESULT_CODE_CONNECTED with a device address extra connects to that device directly. Any
        // other outcome falls back to scanning.
        when (result.resultCode) {
            SetupActivity.RESULT_CODE_CONNECTED -> {
                val intent = result.data
                val deviceAddress = intent?.getStringExtra(SetupActivity.EXTRA_DEVICE_ADDRESS)
                if (deviceAddress != null) {
                    // The address from the setup screen is turned back into a BluetoothDevice so
                    // BleManager can connect to it without scanning.
                    val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val device = bluetoothManager.adapter.getRemoteDevice(deviceAddress)
                    bleManager.connectToDevice(device)
                } else {
                    startScanning()
                }
            }
            else -> {
                startScanning()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Log.i("MainActivity", "onCreate called")

        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        // An early return leaves bleManager uninitialized, and no listeners, controls or screen
        // receiver are set up. That is why onResume and onDestroy check isInitialized.
        if (adapter == null || !adapter.isEnabled) {
            Toast.makeText(this, "Please enable Bluetooth", Toast.LENGTH_LONG).show()
            return
        }

        bleManager = BleManager.getInstance(this)
        bleManager.removeStateListener(stateListener)  // Remove first to avoid duplicates
        bleManager.removeConnectionListener(connectionListener)
        bleManager.addConnectionListener(connectionListener)
        bleManager.addStateListener(stateListener)
        Log.i("MainActivity", "Listeners added")
        
        // Both BleManager callbacks pass only an address. It is resolved through the adapter
        // captured above, and the setup screen opens unless it is already showing; the auth-error
        // case also shows a toast.
        bleManager.setAuthErrorListener { deviceAddress ->
            runOnUiThread {
                if (!isSetupActivityShowing) {
                    Toast.makeText(this, "Authentication failed", Toast.LENGTH_SHORT).show()
                    val device = bluetoothManager.adapter.getRemoteDevice(deviceAddress)
                    showSetupCodeActivity(device)
                }
            }
        }
        bleManager.setMissingSetupCodeListener { deviceAddress ->
            runOnUiThread {
                if (!isSetupActivityShowing) {
                    val device = bluetoothManager.adapter.getRemoteDevice(deviceAddress)
                    showSetupCodeActivity(device)
                }
            }
        }

        // Disable controls until connected
        setControlsEnabled(false)

        // Permission requests are asynchronous, so the steps below run before scanning starts, and
        // the permission callback later continues into location and scanning.
        checkPermissionsAndStartScan()

        // Slider logic
        val slider = findViewById<VerticalSlider>(R.id.fanSlider)
        // The slider reports -1 for the inactive position, which is sent as "active" with 0. Any
        // other value is sent as a speed; for example, a value of 3 sends ("speed", 3).
        slider.setOnValueChangeListener { value ->
            if (value == -1) {
                bleManager.sendCommand("active", 0)
            } else {
                bleManager.sendCommand("speed", value)
            }
        }

        // Button logic
        findViewById<Button>(R.id.autoHoldButton).setOnClickListener {
            // If no state has arrived yet, currentOn is false, so the first press sends 1.
            val currentOn = currentState?.autoHold == true
            bleManager.sendCommand("autohold", if (currentOn) 0 else 1)
        }
        findViewById<Button>(R.id.directionButton).setOnClickListener {
            val currentOn = currentState?.direction == true
            bleManager.sendCommand("direction", if (currentOn) 0 else 1)
        }

        // Secret logo tap (7 taps) to open diagnostics dialog
        val logo = findViewById<View>(R.id.logoImage)
        logo.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // A tap counts only if it comes within 1000 ms of the previous tap; a longer gap
            // restarts the count at 1. For example, seven taps 400 ms apart reach 7, open the
            // dialog and reset the count to 0.
            if (now - lastLogoTapTime <= 1000) {
                logoTapCount++
            } else {
                logoTapCount = 1
            }
            lastLogoTapTime = now
            if (logoTapCount >= 7) {
                logoTapCount = 0
                showDiagnosticsDialog()
            }
        }
        
        // Setup screen/app lifecycle for background disconnect
        disconnectHandler = Handler(Looper.getMainLooper())
        // Runs on the main looper after the delay. It only stops scanning and disconnects;
        // onResume scans again if it finds the manager disconnected.
        disconnectRunnable = Runnable {
            Log.i("MainActivity", "Background timeout - stopping scan and disconnecting BLE")
            bleManager.stopScanning()
            bleManager.disconnect()
        }
        
        // Register broadcast receiver for screen on/off events
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        Log.i("MainActivity", "Screen off - starting disconnect timer")
                        // Screen-off and onPause can each post the runnable.
                        // Handler.removeCallbacks removes every pending post of it, so one
                        // screen-on or resume cancels both.
                        disconnectHandler?.postDelayed(disconnectRunnable!!, BACKGROUND_DISCONNECT_DELAY)
                    }
                    Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                        Log.i("MainActivity", "Screen on/user present - cancelling disconnect timer")
                        disconnectHandler?.removeCallbacks(disconnectRunnable!!)
                    }
                }
            }
        }
        
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // Registered here and unregistered only in onDestroy.
        registerReceiver(screenReceiver, filter)
    }

    private fun showDiagnosticsDialog() {
        val sb = StringBuilder()
        // Every key in this preference file is listed under saved devices, and the count is the
        // number of keys.
        val prefs = getSharedPreferences("FanSetupCodes", MODE_PRIVATE)
        val savedAddresses = prefs.all.keys

        sb.append("Connected: ").append(if (bleManager.isConnected()) "Yes" else "No").append("\n")

        currentState?.let { s ->
            sb.append("Active: ").append(if (s.active) "Yes" else "No").append("\n")
            sb.append("Speed: ").append(s.speed).append("\n")
            sb.append("Direction: ").append(if (s.direction) "Reverse" else "Forward").append("\n")
            sb.append("AutoHold: ").append(if (s.autoHold) "On" else "Off").append("\n")
            sb.append("Voltage: ").append(s.voltage.toString()).append("V\n")
            sb.append("Current: ").append(s.current.toString()).append("A\n")
            sb.append("Power: ").append(s.power.toString()).append("W\n")
        } ?: sb.append("State: (unknown)\n")

        sb.append("Saved devices: ").append(savedAddresses.size).append("\n")
        for (address in savedAddresses) {
            sb.append(address).append("\n")
        }

        sb.append("Scanning: ").append(if (bleManager.isCurrentlyScanning()) "Yes" else "No").append("\n")
        sb.append("Connected MAC: ").append(bleManager.getConnectedDeviceAddress() ?: "None").append("\n")
        // A null RSSI is shown as "Unknown" instead of the text "null".
        sb.append("Last RSSI: ").append(bleManager.lastRssi?.let { "$it dBm" } ?: "Unknown").append("\n")
        sb.append("Last send timestamp: ").append(bleManager.lastSentTimestamp).append("\n")
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
        sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n")

        // A snapshot taken once. The dialog text and the copied text do not change while the
        // dialog stays open.
        val messageText = sb.toString()

        // Build layout (ScrollView + TextView + Copy button)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val sv = ScrollView(this)
        val tv = TextView(this)
        tv.text = messageText
        tv.setTextIsSelectable(true)
        // Converts 16 dp to pixels; at a density of 2.0, this gives 32 px on each side.
        val pad = (16 * resources.displayMetrics.density).toInt()
        tv.setPadding(pad, pad, pad, pad)
        sv.addView(tv)
        layout.addView(sv)

        val copyButton = Button(this)
        copyButton.text = "Copy"
        copyButton.setOnClickListener {
            val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Diagnostics", messageText)
            cb.setPrimaryClip(clip)
            Toast.makeText(this, "Diagnostics copied", Toast.LENGTH_SHORT).show()
        }
        layout.addView(copyButton)

        // Reset and Calibrate each send a command with value 0 and report the callback result in a
        // toast on the main thread. Close only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Diagnostics")
            .setView(layout)
            .setNeutralButton("Reset") { _, _ ->
                Toast.makeText(this, "Sending reset...", Toast.LENGTH_SHORT).show()
                bleManager.sendCommand("reset", 0) { ok ->
                    runOnUiThread {
                        Toast.makeText(this, if (ok) "Reset started" else "Reset failed", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Calibrate") { _, _ ->
                Toast.makeText(this, "Sending calibrate...", Toast.LENGTH_SHORT).show()
                bleManager.sendCommand("calibrate", 0) { ok ->
                    runOnUiThread {
                        Toast.makeText(this, if (ok) "Calibrate started" else "Calibrate failed", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onPause() {
        super.onPause()
        // App is going to background - start disconnect timer
        if (!isFinishing) {
            Log.i("MainActivity", "App going to background - starting disconnect timer")
            disconnectHandler?.postDelayed(disconnectRunnable!!, BACKGROUND_DISCONNECT_DELAY)
        }
    }

    override fun onResume() {
        super.onResume()
        // App is in foreground again - cancel disconnect timer
        Log.i("MainActivity", "App in foreground - cancelling disconnect timer")
        // Cancelling first keeps a pending timeout from disconnecting right after the app returns
        // to the foreground.
        disconnectHandler?.removeCallbacks(disconnectRunnable!!)

        // Not set up when Bluetooth was disabled at launch
        if (!::bleManager.isInitialized) return
        
        // If disconnected, restart scanning
        if (!bleManager.isConnected()) {
            Log.i("MainActivity", "Resuming - restarting scan")
            startScanning()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("MainActivity", "onDestroy called, isFinishing=$isFinishing")
        
        // Cancel any pending disconnect timer
        disconnectHandler?.removeCallbacks(disconnectRunnable!!)
        
        Log.i("MainActivity", "Removing listeners...")
        // The listeners are detached, and BLE is disconnected every time the activity is
        // destroyed, whether or not isFinishing is true.
        if (::bleManager.isInitialized) {
            bleManager.removeStateListener(stateListener)
            bleManager.removeConnectionListener(connectionListener)
            bleManager.setAuthErrorListener(null)
            bleManager.setMissingSetupCodeListener(null)
            Log.i("MainActivity", "Force disconnecting BLE")
            bleManager.disconnect()
        }
        
        // Unregister screen receiver
        screenReceiver?.let {
            // Any exception from unregistering is ignored, and the field is cleared either way.
            try { unregisterReceiver(it) } catch (_: Exception) {}
            screenReceiver = null
        }
    }

    private fun setControlsEnabled(enabled: Boolean) {
        // Looks the views up on each call. This assumes setContentView has already run, which
        // holds for every caller here.
        findViewById<VerticalSlider>(R.id.fanSlider).isEnabled = enabled
        findViewById<Button>(R.id.autoHoldButton).isEnabled = enabled
        findViewById<Button>(R.id.directionButton).isEnabled = enabled
    }

    private fun checkPermissionsAndStartScan() {
        // On Android S and later, the scan and connect permissions are requested; earlier versions
        // need fine location. If every permission is already granted, the flow goes straight on to
        // the location check, and otherwise the launcher callback continues it.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        val allGranted = permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

        if (!allGranted) {
            permissionLauncher.launch(permissions)
            return
        }
        checkLocationEnabledAndStart()
    }

    private fun checkLocationEnabledAndStart() {
        // Only below Android S must location services be on. If neither the GPS nor the network
        // provider is on, the settings screen opens and this returns without scanning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            val isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!isEnabled) {
                Toast.makeText(this, "Please enable Location to scan for BLE", Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                return
            }
        }
        startScanning()
    }

    private fun startScanning() {
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        // With Bluetooth off the adapter has no scanner, and nothing is scanned.
        val scanner = bluetoothManager.adapter.bluetoothLeScanner ?: return
        // bleManager must already be initialized here. Every caller runs after onCreate has set
        // it, and onResume checks first.
        bleManager.startScanning(scanner)
    }

    private fun showSetupCodeActivity(device: BluetoothDevice) {
        if (isSetupActivityShowing) {
            Log.i("MainActivity", "Setup activity already showing, ignoring request")
            return
        }
        // The flag is set before launch, and only the result callback resets it, so it stays true
        // for as long as the setup screen is open.
        isSetupActivityShowing = true
        val intent = Intent(this, SetupActivity::class.java).apply {
            putExtra(SetupActivity.EXTRA_DEVICE_ADDRESS, device.address)
        }
        setupActivityLauncher.launch(intent)
    }

    private fun updateUI(state: FanState) {
        // The value is formatted to two decimals and any dot becomes a comma; for example, a
        // voltage of 12.5 becomes "12,50V". Power uses no decimals, so 41.6 becomes "42W".
        findViewById<TextView>(R.id.voltsValue).text = String.format("%.2f", state.voltage).replace('.', ',') + "V"
        findViewById<TextView>(R.id.ampsValue).text = String.format("%.2f", state.current).replace('.', ',') + "A"
        findViewById<TextView>(R.id.wattsValue).text = String.format("%.0f", state.power).replace('.', ',') + "W"
        // Mirrors the slider listener: an inactive fan is shown at -1, and an active one at its
        // speed.
        findViewById<VerticalSlider>(R.id.fanSlider).value = if (state.active) state.speed else -1
        val indicator = findViewById<View>(R.id.autoHoldIndicator)
        // Map auto-hold to one of two drawables
        val bgDrawable = if (state.autoHold) R.drawable.auto_indicator_on else R.drawable.auto_indicator_off
        indicator.setBackgroundResource(bgDrawable)
    }
}
