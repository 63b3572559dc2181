// Stand-in for the CalvoDor fan controller (a device): it plays the fan through Robolectric's
// Bluetooth shadows for the tests and the start. Not part of the app.
package com.calvodor.androd.stub

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Advertises as "CalvoDor Smart Controller" to running scans, accepts GATT connections with the
 * UART service, checks each packet written to TX (format, rising timestamp, HMAC keyed by its own
 * setup code), applies the command and notifies its state on RX to the links that subscribed.
 * Everything it sends comes from its own thread after a short delay, as a radio's callbacks do.
 */
class StandInFan(
    context: Context,
    private val setupCode: String = "12345678",
    val address: String = "C0:FF:EE:00:00:01"
) {
    companion object {
        const val NAME = "CalvoDor Smart Controller"
        val SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val TX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val DELAY_MS = 20L
        private const val CALIBRATION_MS = 300L
    }

    @Volatile var active = false
    @Volatile var direction = false
    @Volatile var autoHold = false
    @Volatile var hasCalibration = true
    @Volatile var isCalibrating = false
    @Volatile var speed = 0
    @Volatile var voltage = 12.6f
    private var lastTimestamp = 0L

    /** Command codes it accepted and applied, in order (A1, S3, GX, …). */
    val commands: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** Links that turned RX notifications on, each with the RX characteristic it was given. */
    private val subscribed = Collections.synchronizedMap(mutableMapOf<BluetoothGatt, Pair<BluetoothGattCallback, BluetoothGattCharacteristic>>())
    private val links = Collections.synchronizedList(mutableListOf<Pair<BluetoothGatt, BluetoothGattCallback>>())
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-fan") }
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice(address)
    private val mainThread = Handler(Looper.getMainLooper())
    @Volatile private var advertising = false

    fun powerOn() {
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        radio.scheduleWithFixedDelay({ advertise() }, 0, 50, TimeUnit.MILLISECONDS)
    }

    fun powerOff() {
        radio.shutdownNow()
        radio.awaitTermination(1, TimeUnit.SECONDS)
    }

    /** The radio link breaks: every open link hears a disconnect, as when the fan goes out of range. */
    fun dropLinks() {
        val open = synchronized(links) { links.toList().also { links.clear() } }
        subscribed.clear()
        radio.schedule({
            open.filter { !shadowOf(it.first).isClosed }
                .forEach { (gatt, callback) -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
        }, DELAY_MS, TimeUnit.MILLISECONDS)
    }

    /** Sends raw bytes on RX to every subscribed link, as the fan's firmware would. */
    fun notify(bytes: ByteArray) {
        radio.schedule({ send(bytes) }, DELAY_MS, TimeUnit.MILLISECONDS)
    }

    /** One advertisement at a time reaches the app's main thread, and only while its scan still runs. */
    private fun advertise() {
        val scanner = adapter.bluetoothLeScanner ?: return
        if (advertising) return
        val name = NAME.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, (name.size + 1).toByte(), 9) + name)
        val result = ScanResult(device, record, -58, SystemClock.elapsedRealtimeNanos())
        val scans = try { shadowOf(scanner).activeScans.toList() } catch (e: ConcurrentModificationException) { return }
        val callback = scans.firstOrNull { scan -> scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) } }
            ?.scanCallback() ?: return
        advertising = true
        mainThread.post {
            advertising = false
            if (shadowOf(scanner).activeScans.any { it.scanCallback() === callback }) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** Runs inside connectGatt: offers the UART service on this link, then reports it connected. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val appCallback = shadow.gattCallback
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val rx = BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        rx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        // What the app writes reaches the fan through this link's callback.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                appCallback.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                appCallback.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                if (descriptor.uuid == CCCD && descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    subscribed[gatt] = appCallback to rx
                }
                appCallback.onDescriptorWrite(gatt, descriptor, status)
            }
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (characteristic.uuid == TX) {
                    val packet = String(characteristic.value)
                    radio.schedule({ receive(packet) }, DELAY_MS, TimeUnit.MILLISECONDS)
                }
                appCallback.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        links.add(gatt to appCallback)
        radio.schedule({
            appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }, DELAY_MS, TimeUnit.MILLISECONDS)
    }

    /** Checks one packet: C + 8 hex timestamp + 8 hex HMAC + command. */
    private fun receive(packet: String) {
        if (packet.length < 19 || packet[0] != 'C') return
        val timestampHex = packet.substring(1, 9)
        val hmacHex = packet.substring(9, 17)
        val command = packet.substring(17)
        val timestamp = timestampHex.toLongOrNull(16) ?: return
        if (timestamp <= lastTimestamp) return send("TIMERR".toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(setupCode.toByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal((timestampHex + command).toByteArray()).copyOfRange(0, 4)
            .joinToString("") { "%02X".format(it) }
        if (!expected.equals(hmacHex, ignoreCase = true)) return send("HMACERR".toByteArray())
        lastTimestamp = timestamp
        apply(command)
        commands.add(command)
        send(statePacket())
    }

    private fun apply(command: String) {
        val arg = command.substring(1)
        when (command[0]) {
            'A' -> active = arg == "1"
            'S' -> {
                speed = when (arg) {
                    "+" -> (speed + 1).coerceAtMost(9)
                    "-" -> (speed - 1).coerceAtLeast(0)
                    else -> arg.toIntOrNull()?.coerceIn(0, 9) ?: speed
                }
                active = true
            }
            'D' -> direction = arg == "1"
            'H' -> autoHold = arg == "1"
            'C' -> {
                isCalibrating = true
                radio.schedule({
                    isCalibrating = false
                    hasCalibration = true
                    send(statePacket())
                }, CALIBRATION_MS, TimeUnit.MILLISECONDS)
            }
            'R' -> {
                active = false; direction = false; autoHold = false; hasCalibration = false; speed = 0
            }
        }
    }

    /** V, T, flag bits (active, direction, auto-hold, calibrated, calibrating), speed, volts, amps, watts. */
    private fun statePacket(): ByteArray {
        val amps = if (active) 0.3f * (speed + 1) else 0.02f
        val flags = listOf(active, direction, autoHold, hasCalibration, isCalibrating)
            .foldIndexed(0) { bit, acc, on -> if (on) acc or (1 shl bit) else acc }
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .put('V'.code.toByte()).put('T'.code.toByte()).put(flags.toByte()).put(speed.toByte())
            .putFloat(voltage).putFloat(amps).putFloat(voltage * amps).array()
    }

    private fun send(bytes: ByteArray) {
        synchronized(subscribed) { subscribed.toMap() }.forEach { (gatt, link) ->
            if (shadowOf(gatt).isClosed) return@forEach
            val (callback, rx) = link
            rx.value = bytes
            callback.onCharacteristicChanged(gatt, rx)
        }
    }
}
