/*
 * Reads the fan device's battery voltage over BLE, saves it with a timestamp in shared preferences
 * and asks the battery widgets to redraw. The worker registers two listeners on the shared
 * BleManager: the connection listener sends a "status" command once connected, and the state
 * listener records the voltage and releases a latch that doWork blocks on. An existing connection
 * is reused and left open; otherwise the worker connects to a saved address and always disconnects
 * in the finally block. No saved or usable address gives failure, while a missing or non-positive
 * voltage gives retry.
 */
package com.calvodor.androd

import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BatteryUpdateWorker(
    private val context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    companion object {
        private const val TAG = "BatteryUpdateWorker"
    }

    override fun doWork(): Result {
        Log.d(TAG, "Starting battery voltage update")

        val bleManager = BleManager.getInstance(context)
        // Read before the listeners are added; it picks the branch and so decides whether this run
        // owns the connection it later closes.
        val alreadyConnected = bleManager.isConnected()

        // Latches for synchronization
        val voltageReceived = CountDownLatch(1)
        // Counted down only by the connection listener's disconnected callback, and awaited only
        // on the failure path of a fresh connection.
        val disconnected = CountDownLatch(1)
        var voltageValue = 0f
        // Written from listener callbacks and read after the latch wait; gotVoltage tells an
        // actual update apart from the default 0 in voltageValue.
        var gotVoltage = false
        // Set only in the branch that opens a connection, so the finally block never closes a
        // connection it found already open.
        var didConnect = false

        // State listener to capture voltage updates
        val stateListener: (FanState) -> Unit = { state ->
            voltageValue = state.voltage
            gotVoltage = true
            Log.d(TAG, "Got voltage: $voltageValue V")
            voltageReceived.countDown()
        }

        // Connection listener to handle status requests and disconnect
        val connectionListener: (Boolean) -> Unit = { isConnected ->
            if (isConnected) {
                Log.d(TAG, "Connected - requesting status")
                bleManager.sendCommand("status", 0)
            } else {
                Log.d(TAG, "Disconnected")
                disconnected.countDown()
            }
        }

        try {
            // Register listeners before connecting
            bleManager.addStateListener(stateListener)
            // Added before connecting so the connected callback, which sends the status request,
            // is not missed.
            bleManager.addConnectionListener(connectionListener)

            if (alreadyConnected) {
                // Already connected, request status immediately
                Log.d(TAG, "Already connected - requesting status")
                bleManager.sendCommand("status", 0)

                // Wait for voltage update
                val receivedVoltage = voltageReceived.await(10, TimeUnit.SECONDS)

                // Any state update releases the latch, so a voltage of 0 or below is also
                // rejected; a state reporting 0.0 V leads to retry.
                if (!receivedVoltage || !gotVoltage || voltageValue <= 0) {
                    Log.e(TAG, "Failed to get voltage from existing connection")
                    return Result.retry()
                }

                Log.d(TAG, "Got voltage from existing connection - keeping connection alive")

            } else {
                // Not connected - connect first
                didConnect = true
                val sharedPrefs = context.getSharedPreferences("FanSetupCodes", Context.MODE_PRIVATE)
                // Takes whichever key comes first in the saved map; with several saved devices the
                // choice follows the map's iteration order.
                val inferredAddress = sharedPrefs.all.keys.firstOrNull()

                if (inferredAddress == null) {
                    Log.e(TAG, "No saved device")
                    return Result.failure()
                }

                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                var device: BluetoothDevice? = null
                try {
                    val adapter = bluetoothManager.adapter
                    // getRemoteDevice throws on a malformed address; the catch leaves device null,
                    // which turns into failure below.
                    device = adapter.getRemoteDevice(inferredAddress)
                } catch (e: Exception) {
                    Log.e(TAG, "Invalid device address: $inferredAddress", e)
                }

                if (device == null) return Result.failure()

                Log.d(TAG, "Connecting to device: $inferredAddress")
                bleManager.connectToDevice(device)

                // Wait for voltage update
                val receivedVoltage = voltageReceived.await(30, TimeUnit.SECONDS)

                // The 30 second limit covers both connecting and the status reply.
                if (!receivedVoltage || !gotVoltage || voltageValue <= 0) {
                    Log.e(TAG, "Failed to get voltage: stateReceived=$receivedVoltage, gotState=$gotVoltage, voltage=$voltageValue")
                    // Disconnect even on failure
                    bleManager.disconnect()
                    // Waits up to 5 seconds for the disconnected callback before returning;
                    // finally still calls disconnect again because didConnect is true.
                    disconnected.await(5, TimeUnit.SECONDS)
                    return Result.retry()
                }

                Log.d(TAG, "Successfully got voltage: $voltageValue V")
            }

            // Save to SharedPreferences
            context.getSharedPreferences("widget_battery", Context.MODE_PRIVATE)
                .edit()
                .putFloat("battery_voltage", voltageValue)
                .putLong("battery_timestamp", System.currentTimeMillis())
                .apply()

            Log.d(TAG, "Saved voltage: $voltageValue V")

            // Update all battery widgets
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Collects every placed WidgetBattery instance so that one ACTION_APPWIDGET_UPDATE
            // broadcast refreshes them all from the saved voltage.
            val widgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, WidgetBattery::class.java)
            )

            val updateIntent = Intent(context, WidgetBattery::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
            }
            context.sendBroadcast(updateIntent)

            return Result.success()

        } finally {
            // Remove listeners
            bleManager.removeStateListener(stateListener)
            // Listeners are removed before disconnecting, so the disconnect below no longer
            // reaches this run's callbacks.
            bleManager.removeConnectionListener(connectionListener)

            // ALWAYS disconnect if we opened the connection
            if (didConnect) {
                Log.d(TAG, "Disconnecting after removing listeners...")
                bleManager.disconnect()
                // Blocks the worker thread for 500 ms after disconnecting, before doWork returns
                // its result.
                Thread.sleep(500) // Give it a moment to fully disconnect
            }
        }
    }
}
