/*
 * Keeps one app-wide Bluetooth LE link to a fan controller that offers a UART-style service, and
 * sends it signed text commands. A name-filtered scan stops on the first match and opens a GATT
 * connection. Its callback finds the TX and RX characteristics, either from the cache or by
 * discovery, turns on RX notifications, and then requests status. Each RX notification is parsed
 * into a FanState and passed to every state listener, while link changes go to the connection
 * listeners; a failed or dropped link schedules a rescan. Commands carry a hex seconds timestamp,
 * kept strictly rising in lastSentTimestamp, plus a truncated HMAC keyed by the per-address setup
 * code stored in shared preferences, and sendQuickCommand runs a separate one-shot connect, write
 * and disconnect cycle.
 */
package com.calvodor.androd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The constructor is private, so getInstance is the only way in; this keeps one shared connection,
 * listener set and timestamp counter for the whole process.
 */
class BleManager private constructor(private val context: Context) {
    companion object {
        /**
         * Volatile so that a thread reading a non-null instance outside the lock sees a fully
         * built object.
         */
        @Volatile
        private var instance: BleManager? = null

        /**
         * UUIDs of the UART-style service and its two characteristics: TX is written with command
         * packets and RX delivers state notifications.
         */
        private val NUS_SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        private val NUS_TX_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        private val NUS_RX_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")

        /**
         * Uses double-checked locking: the outer check skips the lock once the instance exists,
         * and the inner check stops two racing threads from both constructing it. The application
         * context is stored instead of the caller's, so an Activity passed in is not kept alive by
         * the singleton.
         */
        fun getInstance(context: Context): BleManager {
            return instance ?: synchronized(this) {
                instance ?: BleManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Set by connectToDevice and cleared by disconnect; together with uartTxChar it decides what
     * isConnected returns.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Filled from the cached service or after discovery; sendCommand refuses to write while it is
     * null.
     */
    private var uartTxChar: BluetoothGattCharacteristic? = null
    private var uartRxChar: BluetoothGattCharacteristic? = null

    /**
     * Every add, remove, set and notify method guards this list by synchronizing on the list
     * itself.
     */
    private val stateListeners = mutableListOf<(FanState) -> Unit>()
    private val connectionListeners = mutableListOf<(Boolean) -> Unit>()
    /**
     * These are single-slot callbacks that are replaced, not added to: parseState calls
     * onAuthError with the device address after an HMACERR reply, and onMissingSetupCode fires
     * when no code is stored for an address.
     */
    private var onAuthError: ((String) -> Unit)? = null
    private var onMissingSetupCode: ((String) -> Unit)? = null
    /**
     * Remembers the scanner given to startScanning, so stopScanning stops the same scan it
     * started.
     */
    private var currentScanner: BluetoothLeScanner? = null

    /**
     * Posts to the main looper, so the retry runnable, and therefore the rescan's startScanning,
     * runs on the main thread.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    private var retryRunnable: Runnable? = null
    /**
     * Delay in milliseconds before a rescan after a failed or dropped connection.
     */
    private val retryDelayMs = 300L

    /**
     * Routes both single and batched scan results through handleScanResult; scan failures are only
     * logged.
     */
    @SuppressLint("MissingPermission")
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (result in results) {
                handleScanResult(result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e("BleManager", "Scan failed with code $errorCode")
        }
    }

    /**
     * Duplicates are detected by equality of the function object, so registering the same lambda
     * instance twice stores it once.
     */
    fun addStateListener(listener: (FanState) -> Unit) {
        synchronized(stateListeners) {
            if (!stateListeners.contains(listener)) {
                stateListeners.add(listener)
                Log.d("BleManager", "Added state listener. Total: ${stateListeners.size}")
            }
        }
    }

    /**
     * Removing a listener that is not present leaves the list unchanged; the log shows whether
     * anything was removed by comparing the sizes before and after.
     */
    fun removeStateListener(listener: (FanState) -> Unit) {
        synchronized(stateListeners) {
            val sizeBefore = stateListeners.size
            stateListeners.remove(listener)
            val sizeAfter = stateListeners.size
            Log.d("BleManager", "Removed state listener. Before: $sizeBefore, After: $sizeAfter, Removed: ${sizeBefore > sizeAfter}")
        }
    }

    /**
     * Follows the same duplicate rule as addStateListener, but for the connection list and its own
     * lock.
     */
    fun addConnectionListener(listener: (Boolean) -> Unit) {
        synchronized(connectionListeners) {
            if (!connectionListeners.contains(listener)) {
                connectionListeners.add(listener)
                Log.d("BleManager", "Added connection listener. Total: ${connectionListeners.size}")
            }
        }
    }

    fun removeConnectionListener(listener: (Boolean) -> Unit) {
        synchronized(connectionListeners) {
            val sizeBefore = connectionListeners.size
            connectionListeners.remove(listener)
            val sizeAfter = connectionListeners.size
            Log.d("BleManager", "Removed connection listener. Before: $sizeBefore, After: $sizeAfter, Removed: ${sizeBefore > sizeAfter}")
        }
    }

    fun setAuthErrorListener(listener: ((String) -> Unit)?) {
        this.onAuthError = listener
    }

    fun setMissingSetupCodeListener(listener: ((String) -> Unit)?) {
        this.onMissingSetupCode = listener
    }

    // Replaces all other state listeners with this one
    fun setStateListener(listener: ((FanState) -> Unit)?) {
        synchronized(stateListeners) {
            // Passing null just empties the list, which lets disconnectIfNoActiveListeners count
            // this kind of listener as gone.
            stateListeners.clear()
            if (listener != null) {
                stateListeners.add(listener)
            }
        }
    }

    // Replaces all other connection listeners with this one
    fun setConnectionListener(listener: ((Boolean) -> Unit)?) {
        synchronized(connectionListeners) {
            connectionListeners.clear()
            if (listener != null) {
                connectionListeners.add(listener)
            }
        }
    }

    /**
     * Only one scan runs at a time: a call while isScanning is true returns at once. The flag and
     * scanner are set before startScan, so a result that arrives immediately can end the scan
     * through stopScanning. Both are reset if the permission check throws, so a later call can try
     * again.
     */
    fun startScanning(scanner: BluetoothLeScanner) {
        synchronized(this) {
            if (isScanning) {
                Log.i("BleManager", "Already scanning")
                return
            }

            Log.i("BleManager", "Starting BLE scan")
            currentScanner = scanner
            isScanning = true

            val settings = ScanSettings.Builder()
               .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
               .build()

            // The system filter passes only advertisements with this exact name, and
            // handleScanResult checks the same name again.
            val filters = listOf(
                ScanFilter.Builder()
                    .setDeviceName("CalvoDor Smart Controller")
                    .build()
            )

            try {
                scanner.startScan(filters, settings, scanCallback)
            } catch (e: SecurityException) {
                Log.e("BleManager", "Missing permission to start scan", e)
                isScanning = false
                currentScanner = null
            }
        }
    }

    /**
     * Results without a scan record or a name are dropped before lastRssi is touched. On an exact
     * name match, the scan is stopped first and then the connection is opened, so further results
     * for the same device do not trigger more connects.
     */
    private fun handleScanResult(result: ScanResult) {
        val device = result.device
        val record = result.scanRecord ?: return
        val name = record.deviceName ?: return
        lastRssi = result.rssi

        if (name == "CalvoDor Smart Controller") {
            Log.i("BleManager", "Found target device")
            stopScanning()
            connectToDevice(device)
        }
    }
    /**
     * Signal strength of the latest named scan result; set back to null when the link drops.
     */
    var lastRssi: Int? = null
        private set
    /**
     * Read and written under synchronized(this) in startScanning and stopScanning.
     */
    private var isScanning = false

    @SuppressLint("MissingPermission")
    fun connectToDevice(device: BluetoothDevice) {
        try {
            Log.i("BleManager", "Connecting to ${device.address}")
            lastConnectedAddress = device.address
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            Log.e("BleManager", "Missing permission to connect", e)
        }
    }

    /**
     * Seconds value of the last signed command, shared by sendCommand and the quick-command path.
     * Each new command uses at least this value plus one, and a TIMERR reply pushes it forward by
     * 120.
     */
    var lastSentTimestamp = 0
        private set

    /**
     * True only once a GATT object exists and the TX characteristic is known, so a connection
     * still in service discovery reports false.
     */
    fun isConnected(): Boolean {
        return bluetoothGatt != null && uartTxChar != null
    }

    /**
     * disconnect runs before close, and the three fields are cleared even if a permission error is
     * thrown, so the manager ends in the not-connected state. It neither stops scanning nor
     * cancels a pending retry.
     */
    fun disconnect() {
        try {
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
        } catch (e: SecurityException) {
            Log.e("BleManager", "Missing permission to disconnect", e)
        }
        bluetoothGatt = null
        uartTxChar = null
        uartRxChar = null
        Log.i("BleManager", "Disconnected from device")
    }

    /**
     * Both listener locks are taken, state list first, so the emptiness check and the disconnect
     * see a consistent pair of lists. One remaining listener of either kind keeps the link open.
     */
    fun disconnectIfNoActiveListeners() {
        synchronized(stateListeners) {
            synchronized(connectionListeners) {
                // Check if there are any active listeners
                val hasStateListeners = stateListeners.isNotEmpty()
                val hasConnectionListeners = connectionListeners.isNotEmpty()

                Log.d("BleManager", "Checking listeners: state=${stateListeners.size}, connection=${connectionListeners.size}")

                if (!hasStateListeners && !hasConnectionListeners) {
                    Log.i("BleManager", "No active listeners - disconnecting")
                    disconnect()
                } else {
                    Log.i("BleManager", "Active listeners present - keeping connection")
                }
            }
        }
    }

    // Call all registered state listeners (create a copy to avoid concurrent modification)
    private fun notifyStateListeners(state: FanState) {
        synchronized(stateListeners) {
            // The copy is iterated while the lock is still held; a listener that adds or removes
            // listeners on the same thread does not disturb the loop because the lock is
            // reentrant. An exception in one listener is logged and the rest are still called.
            stateListeners.toList().forEach { listener ->
                try {
                    listener(state)
                } catch (e: Exception) {
                    Log.e("BleManager", "Error notifying state listener", e)
                }
            }
        }
    }

    // Call all registered connection listeners (create a copy to avoid concurrent modification)
    private fun notifyConnectionListeners(connected: Boolean) {
        synchronized(connectionListeners) {
            // Works the same way as notifyStateListeners: a snapshot is iterated under the lock,
            // and each listener's exception is isolated.
            connectionListeners.toList().forEach { listener ->
                try {
                    listener(connected)
                } catch (e: Exception) {
                    Log.e("BleManager", "Error notifying connection listener", e)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun enableRxNotifications(gatt: BluetoothGatt) {
        // This is the standard client configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
        // to it asks the peripheral to send RX notifications, while setCharacteristicNotification
        // only turns on local delivery.
        val descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        try {
            gatt.setCharacteristicNotification(uartRxChar, true)
            // If RX lacks this descriptor, nothing is written, so onDescriptorWrite never fires
            // and the first status request is not sent.
            uartRxChar?.getDescriptor(descriptorUuid)?.apply {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(this)
            }
            Log.i("BleManager", "UART RX notifications enabled")
        } catch (e: SecurityException) {
            Log.e("BleManager", "Missing permission", e)
        }
    }

    /**
     * Checks run in this order: connection, setup code, TX characteristic, command name. Each
     * failure calls onComplete with false and returns without writing. On the write path,
     * onComplete reports only whether the write was queued, not whether the device accepted it.
     */
    fun sendCommand(command: String, arg: Int, onComplete: ((Boolean) -> Unit)? = null) {
        val device = bluetoothGatt?.device
        if (device == null) {
            Log.e("BleManager", "Not connected to any device")
            onComplete?.invoke(false)
            return
        }

        val setupCode = getSetupCode(device.address)

        if (setupCode.isNullOrEmpty()) {
            Log.e("BleManager", "Missing setup code for ${device.address}")
            onMissingSetupCode?.invoke(device.address)
            onComplete?.invoke(false)
            return
        }

        val txChar = uartTxChar ?: run {
            Log.e("BleManager", "UART TX characteristic not initialized")
            onComplete?.invoke(false)
            return
        }

        // Maps a command name to the device's text code: names that take an argument append it in
        // decimal (speed with arg 3 gives S3), while calibrate, reset and status use a fixed X
        // suffix. An unknown name fails through onComplete before lastSentTimestamp changes.
        val cmdString = when (command) {
            "calibrate" -> "CX"
            "active" -> "A$arg"
            "autohold" -> "H$arg"
            "reset" -> "RX"
            "direction" -> "D$arg"
            "speed" -> "S$arg"
            "status" -> "GX"
            else -> {
                onComplete?.invoke(false)
                return
            }
        }

        // Ensure we have a valid, monotonically increasing timestamp
        var currentTimestamp = (System.currentTimeMillis() / 1000).toInt()
        // Example: if the clock gives 1000 seconds and lastSentTimestamp is already 1000, the
        // command is stamped 1001, so two commands in the same second still get distinct,
        // increasing stamps.
        synchronized(this) {
            if (currentTimestamp <= lastSentTimestamp) {
                currentTimestamp = lastSentTimestamp + 1
            }
            lastSentTimestamp = currentTimestamp
        }

        // Formats the stamp as eight uppercase, zero-padded hex digits; 1001 becomes 000003E9.
        val timestampHex = String.format("%08X", currentTimestamp)
        val payloadToSign = "$timestampHex$cmdString"
        // The setup code's bytes are the HMAC-SHA256 key, and the signed text is the timestamp hex
        // followed by the command code, exactly as they appear in the packet.
        val keySpec = SecretKeySpec(setupCode.toByteArray(), "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256").apply { init(keySpec) }
        val hmacFull = mac.doFinal(payloadToSign.toByteArray())
        // Only the first 4 of the 32 MAC bytes are kept, as 8 uppercase hex characters.
        val hmacHex = hmacFull.copyOfRange(0, 4).joinToString("") { "%02X".format(it) }

        // Packet layout: C, then 8 timestamp hex characters, then 8 MAC hex characters, then the
        // command code; for S3 that is 19 characters.
        val fullCommand = "C" + timestampHex + hmacHex + cmdString
        Log.i("BleManager", "Sending command: $fullCommand")
        // The value is set on the characteristic before writeCharacteristic, which sends whatever
        // value the characteristic holds at that moment.
        txChar.value = fullCommand.toByteArray()

        try {
            val success = bluetoothGatt?.writeCharacteristic(txChar) ?: false
            onComplete?.invoke(success)
        } catch (e: SecurityException) {
            Log.e("BleManager", "Missing permission", e)
            onComplete?.invoke(false)
        }
    }

    /**
     * Connects to the first address stored in the setup-code preferences, separately from the
     * shared bluetoothGatt, and hands the rest to a new QuickCommandGattCallback. Which address
     * counts as first depends on the order of the map the preferences return. onProgress runs just
     * before the connection attempt.
     */
    fun sendQuickCommand(command: String, arg: Int, onProgress: () -> Unit, onComplete: (Boolean) -> Unit) {
        val prefs = context.getSharedPreferences("FanSetupCodes", Context.MODE_PRIVATE)
        val allDevices = prefs.all

        if (allDevices.isEmpty()) {
            Log.e("BleManager", "No saved devices")
            onComplete(false)
            return
        }

        // Get first saved device
        val deviceAddress = allDevices.keys.firstOrNull() ?: return
        val setupCode = prefs.getString(deviceAddress, null) ?: return

        // Signal progress
        onProgress()

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        try {
            val device = bluetoothAdapter.getRemoteDevice(deviceAddress)
            // Each call gets its own callback object, so its gatt, TX characteristic and
            // onComplete never mix with the main connection or with another quick command.
            val gattCallback = QuickCommandGattCallback(command, arg, setupCode, onComplete)
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            Log.e("BleManager", "Failed to connect", e)
            onComplete(false)
        }
    }

    /**
     * Drives one connect, discover, write and disconnect cycle. Every failure branch, and the
     * write acknowledgement, ends in cleanup, which closes the link and reports the result through
     * onComplete.
     */
    private inner class QuickCommandGattCallback(
        private val command: String,
        private val arg: Int,
        private val setupCode: String,
        private val onComplete: (Boolean) -> Unit
    ) : BluetoothGattCallback() {

        /**
         * Captured from the connection callback so that sendQuickCommand and cleanup can reach the
         * link.
         */
        private var gatt: BluetoothGatt? = null
        private var txChar: BluetoothGattCharacteristic? = null

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            this.gatt = gatt
            Log.i("BleManager", "Quick command connection state: status=$status, newState=$newState")

            // A non-success status, or any new state other than connected (including a later
            // disconnect), goes to cleanup with false.
            if (status == BluetoothGatt.GATT_SUCCESS &&
                newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    Log.i("BleManager", "Quick command discovering services")
                    gatt.discoverServices()
                } catch (e: SecurityException) {
                    Log.e("BleManager", "Permission error during discovery", e)
                    cleanup(false)
                }
            } else {
                Log.e("BleManager", "Quick command connection failed")
                cleanup(false)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Log.i("BleManager", "Quick command services discovered: status=$status")

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("BleManager", "Service discovery failed")
                cleanup(false)
                return
            }

            // Unlike the main callback, there is no cached fast path and no RX subscription here;
            // only TX is needed to write.
            val service = gatt.getService(NUS_SERVICE_UUID)
            if (service == null) {
                Log.e("BleManager", "NUS service not found")
                cleanup(false)
                return
            }

            txChar = service.getCharacteristic(NUS_TX_UUID)
            if (txChar == null) {
                Log.e("BleManager", "TX characteristic not found")
                cleanup(false)
                return
            }

            Log.i("BleManager", "Quick command ready to send")
            sendQuickCommand()
        }

        /**
         * The write acknowledgement decides the reported result: it counts as success only when
         * the status is GATT_SUCCESS.
         */
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Log.i("BleManager", "Quick command write complete: status=$status")
            cleanup(status == BluetoothGatt.GATT_SUCCESS)
        }

        /**
         * Accepts speed_up and speed_down, which send relative speed codes, and has no status
         * command. Otherwise it signs exactly as sendCommand does. It advances the shared
         * lastSentTimestamp, so a quick command sent after a normal one gets a later stamp.
         */
        private fun sendQuickCommand() {
            val cmd = when (command) {
                "active" -> "A$arg"
                "speed_up" -> "S+"
                "speed_down" -> "S-"
                "direction" -> "D$arg"
                "calibrate" -> "CX"
                "reset" -> "RX"
                "autohold" -> "H$arg"
                "speed" -> "S$arg"
                else -> {
                    Log.e("BleManager", "Unknown quick command: $command")
                    cleanup(false)
                    return
                }
            }

            var tsInt = (System.currentTimeMillis() / 1000).toInt()
            synchronized(this@BleManager) {
                if (tsInt <= lastSentTimestamp) {
                    tsInt = lastSentTimestamp + 1
                }
                lastSentTimestamp = tsInt
            }

            val ts = String.format("%08X", tsInt)
            val payload = ts + cmd
            val keySpec = SecretKeySpec(setupCode.toByteArray(), "HmacSHA256")
            val mac = Mac.getInstance("HmacSHA256").apply { init(keySpec) }
            val hmacFull = mac.doFinal(payload.toByteArray())
            val hmac = hmacFull.copyOfRange(0, 4).joinToString("") { "%02X".format(it) }
            val fullPacket = "C$ts$hmac$cmd"

            Log.i("BleManager", "Sending quick command packet: $fullPacket")

            txChar?.value = fullPacket.toByteArray()

            try {
                // A false or null return means the write was never queued, so no
                // onCharacteristicWrite will follow and cleanup must run here.
                val success = gatt?.writeCharacteristic(txChar)
                Log.i("BleManager", "Write initiated: $success")
                if (success != true) {
                    Log.e("BleManager", "Write failed to initiate")
                    cleanup(false)
                }
            } catch (e: SecurityException) {
                Log.e("BleManager", "Permission error during write", e)
                cleanup(false)
            }
        }

        /**
         * onComplete runs after the disconnect and close attempt, whether or not that attempt
         * threw.
         */
        private fun cleanup(success: Boolean) {
            Log.i("BleManager", "Quick command cleanup: success=$success")
            try {
                gatt?.disconnect()
                gatt?.close()
            } catch (e: SecurityException) {
                Log.e("BleManager", "Permission error during cleanup", e)
            }
            onComplete(success)
        }
    }


    /**
     * Text replies are checked first. HMACERR removes the stored setup code for the address and
     * calls onAuthError, so the next sendCommand reports a missing code. TIMERR moves
     * lastSentTimestamp ahead. Both, like short or badly headed packets, throw
     * IllegalArgumentException, which onCharacteristicChanged catches and logs without calling
     * state listeners.
     */
    private fun parseState(data: ByteArray, deviceAddress: String): FanState {
        val debugStr = String(data)
        val hexStr = data.joinToString(" ") { "%02X".format(it) }
        if (debugStr == "HMACERR") {
            Log.w("BleManager", "Authentication error - clearing saved setup code")
            val prefs = context.getSharedPreferences("FanSetupCodes", Context.MODE_PRIVATE)
            prefs.edit().remove(deviceAddress).apply()
            onAuthError?.invoke(deviceAddress)
            throw IllegalArgumentException("Authentication error")
        }else if(debugStr == "TIMERR"){
            // Example: a lastSentTimestamp of 1001 becomes 1121, so the next command is stamped at
            // least 1122 even if the phone clock reads less.
            synchronized(this) { lastSentTimestamp+=120 }
            throw IllegalArgumentException("Timestamp error")
        }
        // A state packet needs at least 16 bytes: a 2-byte header, 1 flag byte, 1 speed byte and
        // three 4-byte floats; any extra bytes are ignored.
        if (data.size < 16) {
            Log.w("BleManager", "Received short packet (${data.size} bytes):")
            Log.w("BleManager", "  ASCII: '$debugStr'")
            Log.w("BleManager", "  HEX:   $hexStr")
            throw IllegalArgumentException("Packet too short: ${data.size}")
        }

        // The first two bytes must equal these fixed values, or the packet is rejected.
        if (data[0].toInt() != 0x56 || data[1].toInt() != 0x54) {
            Log.w("BleManager", "Invalid header in packet (${data.size} bytes):")
            Log.w("BleManager", "  ASCII: '$debugStr'")
            Log.w("BleManager", "  HEX:   $hexStr")
            throw IllegalArgumentException("Invalid header")
        }

        // Masking to 0..255 keeps the byte's sign out of the bit tests. Example: flags 0x05 sets
        // only bits 0 and 2, so the first and third boolean arguments are true. Speed is byte 3
        // read unsigned, so 0xC8 gives 200.
        val flags = data[2].toInt() and 0xFF

        // Flag bits 0..4 followed by speed, voltage, current and power
        val state = FanState(
            (flags and 0x01) != 0,
            (flags and 0x02) != 0,
            (flags and 0x04) != 0,
            (flags and 0x08) != 0,
            (flags and 0x10) != 0,
            data[3].toInt() and 0xFF,
            ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).float,
            ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).float,
            ByteBuffer.wrap(data, 12, 4).order(ByteOrder.LITTLE_ENDIAN).float
        )
        Log.d("BleManager", "Valid state packet (${data.size} bytes): HEX: $hexStr flags=${String.format("%02X", flags)} hasCalibration=${state.hasCalibration} isCalibrating=${state.isCalibrating}")
        return state
    }

    /**
     * Setup codes live in the FanSetupCodes preferences keyed by device address; this returns null
     * when none is stored.
     */
    fun getSetupCode(address: String): String? {
        val prefs = context.getSharedPreferences("FanSetupCodes", Context.MODE_PRIVATE)
        return prefs.getString(address, null)
    }

    // Helper functions for setup code
    fun saveSetupCode(address: String, code: String) {
        // apply writes to disk asynchronously, but a later getSetupCode in this process already
        // sees the new value.
        val prefs = context.getSharedPreferences("FanSetupCodes", Context.MODE_PRIVATE)
        prefs.edit().putString(address, code).apply()
    }


    /**
     * Prefers the live GATT device and falls back to the address saved on the last connect
     * attempt, which the disconnected branch clears.
     */
    fun getConnectedDeviceAddress(): String? {
        return bluetoothGatt?.device?.address ?: lastConnectedAddress
    }
    fun isCurrentlyScanning(): Boolean {
        return isScanning
    }

    private var lastConnectedAddress: String? = null
    /**
     * Tears down the link and any scan, and replaces any pending retry so at most one is queued.
     * After retryDelayMs it rescans on the main thread, and a name match there leads back to
     * connectToDevice. With Bluetooth off the adapter has no scanner, and the retry ends there.
     */
    private fun scheduleRetry() {
        disconnect()
        stopScanning()
        cancelRetry()

        retryRunnable = Runnable {
            Log.i("BleManager", "Retrying BLE scan...")
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            val scanner = bluetoothAdapter.bluetoothLeScanner ?: return@Runnable
            startScanning(scanner)
        }

        retryHandler.postDelayed(retryRunnable!!, retryDelayMs)
    }

    private fun cancelRetry() {
        // Removes only the queued runnable; a rescan that has already started is not affected.
        retryRunnable?.let { retryHandler.removeCallbacks(it) }
        retryRunnable = null
    }
    /**
     * Does nothing when no scan is active. The flag and scanner are cleared even when stopScan
     * throws, so a later startScanning is not blocked.
     */
    fun stopScanning() {
        synchronized(this) {
            if (!isScanning) {
                Log.d("BleManager", "Not currently scanning")
                return
            }

            try {
                currentScanner?.stopScan(scanCallback)
                Log.i("BleManager", "Stopped BLE scanning")
            } catch (e: SecurityException) {
                Log.e("BleManager", "Missing permission to stop scan", e)
            }

            isScanning = false
            currentScanner = null
        }
    }
    /**
     * Callback for the main connection. Any non-success status counts as a failure: connection
     * listeners are told false and a rescan is scheduled.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("BleManager", "Connection failed with status $status")
                notifyConnectionListeners(false)
                scheduleRetry()
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Store address immediately
                    lastConnectedAddress = gatt.device.address

                    Log.i("BleManager", "Connected — checking cached services before discovery")
                    try {
                        // First check if we have cached services (fast-path)
                        val cachedService = gatt.getService(NUS_SERVICE_UUID)
                        if (cachedService != null) {
                            uartTxChar = cachedService.getCharacteristic(NUS_TX_UUID)
                            uartRxChar = cachedService.getCharacteristic(NUS_RX_UUID)

                            // Both characteristics must be present to skip discovery. RX is
                            // subscribed right away, and the status request follows once the
                            // descriptor write completes.
                            if (uartTxChar != null && uartRxChar != null) {
                                // We can use cached data to start UART communication immediately
                                Log.i("BleManager", "Found cached NUS service and characteristics - skipping discovery")
                                notifyConnectionListeners(true)
                                enableRxNotifications(gatt)
                                cancelRetry() //successful connection, no need to retry
                                return
                            }else{
                                // Found stale cache without actual characteristics
                                Log.i("BleManager", "Cached service present but characteristics missing - discovering services")
                                gatt.discoverServices()
                                cancelRetry() //successful connection, going to discover
                                return
                            }
                        }else{
                            // No cached data - discover services
                            Log.i("BleManager", "No cached services - discovering services")
                            gatt.discoverServices()
                            cancelRetry() //successful connection, going to discover
                            return
                        }
                    } catch (e: SecurityException) {
                        Log.e("BleManager", "Missing permission", e)
                    }
                }
                // Order matters here: listeners learn of the drop first, then the GATT is closed
                // and cleared, and scheduleRetry starts a fresh scan that can reconnect.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.e("BleManager", "Disconnected")
                    notifyConnectionListeners(false)
                    lastConnectedAddress = null  // Clear on disconnect
                    lastRssi = null
                    disconnect()
                    scheduleRetry()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Failures in this callback are only logged; the connection stays open and no retry is
            // scheduled.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("BleManager", "Service discovery failed with status $status")
                return
            }

            val service = gatt.getService(NUS_SERVICE_UUID)
            if (service == null) {
                Log.e("BleManager", "Nordic UART service not found")
                return
            }

            uartTxChar = service.getCharacteristic(NUS_TX_UUID)
            uartRxChar = service.getCharacteristic(NUS_RX_UUID)

            if (uartTxChar == null || uartRxChar == null) {
                Log.e("BleManager", "UART characteristics missing")
                return
            }

            // Check if we have a saved setup code for this device
            val deviceAddress = gatt.device.address
            val setupCode = getSetupCode(deviceAddress)

            // Without a setup code no command could be signed, so the link is dropped after
            // onMissingSetupCode is told. Connection listeners are not told true.
            if (setupCode.isNullOrEmpty()) {
                Log.e("BleManager", "Missing setup code for $deviceAddress")
                onMissingSetupCode?.invoke(deviceAddress)
                disconnect()
                return
            }

            Log.i("BleManager", "Nordic UART ready")
            notifyConnectionListeners(true)
            enableRxNotifications(gatt)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Only RX notifications are parsed. The exceptions parseState throws for error replies
            // and bad packets are caught here, so those never reach state listeners.
            if (characteristic.uuid == NUS_RX_UUID) {
                val packet = characteristic.value ?: return
                try {
                    val state = parseState(packet, gatt.device.address)
                    Log.i("BleManager", "State: active=${state.active}, speed=${state.speed}, V=${state.voltage}V, I=${state.current}A, P=${state.power}W")
                    notifyStateListeners(state)  // Notify ALL listeners
                } catch (e: IllegalArgumentException) {
                    Log.e("BleManager", "Invalid state packet", e)
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Success triggers the first status request, so listeners get a state soon after the
            // link comes up.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendCommand("status", 0) // sending out status command after enabling notifications
            } else {
                Log.e("BleManager", "Descriptor write failed with status $status")
            }
        }
    }
}
