/*
 * Tests BleManager under Robolectric against the fan that Phone powers on. Notifications are
 * parsed into FanState, and short or headerless packets are dropped. A time-error reply shifts the
 * command timestamp, while refused commands leave it untouched. Each written packet carries a
 * rising timestamp and an HMAC-SHA256 tag keyed by the setup code. connect() registers the state
 * listener before scanning and waits for the first state, so every test starts with a live link.
 */
package com.calvodor.androd

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    private val phone = Phone()
    private val states = mutableListOf<FanState>()

    @After
    fun powerOff() = phone.close()

    private fun connect() {
        // The listener is added before scanning so the first state is not missed, and the list is
        // locked because the listener and the test's polling both touch it.
        phone.ble.addStateListener { synchronized(states) { states.add(it) } }
        phone.ble.startScanning(phone.adapter.bluetoothLeScanner)
        phone.fanGot("GX")
        phone.until("the first state") { states.isNotEmpty() }
    }

    @Test
    fun statePacketsAreReadAndBadOnesDropped() {
        connect()
        phone.fan.notify(byteArrayOf(0x56, 0x54, 0x01, 0x03))
        phone.fan.notify(ByteArray(16) { 0x41 })
        // Seventeen bytes: two header bytes, a flag byte 0x15 (binary 10101, matching true, false,
        // true, false, true), speed 0xC8 = 200, then three little-endian floats.
        phone.fan.notify(ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN).put(0x56).put(0x54)
            .put(0x15).put(0xC8.toByte()).putFloat(12.5f).putFloat(1.25f).putFloat(15.625f).array())
        phone.until("the second state") { states.size == 2 }
        assertEquals(FanState(true, false, true, false, true, 200, 12.5f, 1.25f, 15.625f), states[1])
    }

    @Test
    fun aTimeErrorMovesTheNextTimestampOnBy120() {
        connect()
        val before = phone.ble.lastSentTimestamp
        phone.fan.notify("TIMERR".toByteArray())
        // The error alone moves the counter by 120, and the next command takes one more, so it
        // ends 121 above the start.
        phone.until("the timestamp to move") { phone.ble.lastSentTimestamp == before + 120 }
        phone.ble.sendCommand("status", 0)
        phone.fanGot("GX")
        assertEquals(before + 121, phone.ble.lastSentTimestamp)
    }

    @Test
    fun sendCommandRefusesWithoutALinkACodeOrAKnownCommand() {
        val results = mutableListOf<Boolean>()
        // Sent before connect(), so it is refused for having no link.
        phone.ble.sendCommand("speed", 3) { results.add(it) }
        connect()
        val stamp = phone.ble.lastSentTimestamp
        phone.ble.sendCommand("spin", 3) { results.add(it) }
        var missing: String? = null
        phone.ble.setMissingSetupCodeListener { missing = it }
        phone.codes.edit().clear().commit()
        phone.ble.sendCommand("speed", 3) { results.add(it) }
        assertEquals(listOf(false, false, false), results)
        assertEquals(phone.fan.address, missing)
        // None of the three refusals used up a timestamp.
        assertEquals(stamp, phone.ble.lastSentTimestamp)
    }

    @Test
    fun eachPacketIsSignedWithARisingTimestamp() {
        connect()
        val gatt = shadowOf(phone.adapter.getRemoteDevice(phone.fan.address)).bluetoothGatts.single()
        val packets = listOf("speed" to "S3", "autohold" to "H1").map { (command, code) ->
            phone.ble.sendCommand(command, code.last().digitToInt())
            String(shadowOf(gatt).latestWrittenBytes)
        }
        // Characters 1 to 8 are the timestamp in hex, and consecutive commands differ by one.
        val stamps = packets.map { it.substring(1, 9).toInt(16) }
        assertEquals(stamps[0] + 1, stamps[1])
        for ((packet, code) in packets.zip(listOf("S3", "H1"))) {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("12345678".toByteArray(), "HmacSHA256")) }
            // The expected tag is the first 4 bytes of HMAC-SHA256 over the hex timestamp plus the
            // command code, keyed with the saved setup code and written as uppercase hex.
            val signature = mac.doFinal((packet.substring(1, 9) + code).toByteArray()).copyOfRange(0, 4)
            assertEquals("C" + packet.substring(1, 9) + signature.joinToString("") { "%02X".format(it) } + code, packet)
        }
        phone.fanGot("S3", "H1")
    }
}
