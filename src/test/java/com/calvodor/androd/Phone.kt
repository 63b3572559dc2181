package com.calvodor.androd

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.calvodor.androd.stub.StandInFan
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * The phone a test runs on: Bluetooth on, scan and connect allowed, a fresh BleManager, and the
 * stand-in fan powered on, with [savedCode] stored for it as the setup screen would.
 */
class Phone(savedCode: String? = "12345678", fanCode: String = "12345678") {
    val app = RuntimeEnvironment.getApplication()
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter!!
    val fan: StandInFan
    val codes = app.getSharedPreferences("FanSetupCodes", Context.MODE_PRIVATE)!!

    init {
        BleManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // Frames (the buttons' shimmer) wait for the clock instead of moving it.
        ShadowChoreographer.setPaused(true)
        fan = StandInFan(app, fanCode)
        savedCode?.let { codes.edit().putString(fan.address, it).commit() }
        fan.powerOn()
    }

    val ble: BleManager get() = BleManager.getInstance(app)

    /** Starts MainActivity from the launcher's intent. */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T> waitFor(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle(10)
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    fun until(what: String, condition: () -> Boolean) = waitFor(what) { true.takeIf { condition() } }

    /** Waits until the fan has accepted these commands since the last call, in this order. */
    fun fanGot(vararg commands: String) {
        until("the fan to get ${commands.toList()}") { fan.commands.toList() == commands.toList() }
        fan.commands.clear()
    }

    fun close() = fan.powerOff()
}
