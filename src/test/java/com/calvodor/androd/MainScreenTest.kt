/*
 * Drives MainActivity under Robolectric through Phone and its fan, checking what the screen shows
 * and which commands reach the fan. connected() launches the screen and, when the codes match,
 * waits for the first state, while the other helpers read texts, the slider, the shared enabled
 * state of the controls, and dialogs by title. The tests cover state display and reconnects,
 * Bluetooth off and missing permissions, slider and button commands, the setup screen for missing
 * or refused codes, calibration, the hidden diagnostics dialog, and the disconnect that follows
 * leaving the app.
 */
package com.calvodor.androd

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.content.ClipboardManager
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var phone: Phone

    @After
    fun powerOff() = phone.close()

    /**
     * The test waits for GX and for a state replacing "--V" only when the saved code matches the
     * fan's; otherwise the screen goes to setup or an authentication failure instead.
     */
    private fun connected(savedCode: String? = "12345678", fanCode: String = "12345678"): MainActivity {
        phone = Phone(savedCode, fanCode)
        val main = phone.launch().get()
        if (savedCode == fanCode) {
            phone.fanGot("GX")
            phone.until("the state on screen") { main.text(R.id.voltsValue) != "--V" }
        }
        return main
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.slider() = findViewById<VerticalSlider>(R.id.fanSlider)
    private fun MainActivity.controlsEnabled() =
        listOf(R.id.fanSlider, R.id.autoHoldButton, R.id.directionButton).map { findViewById<View>(it).isEnabled }.distinct().single()

    private fun MainActivity.drag(toY: Float) = slider().run {
        // DOWN and UP at the same y make the slider jump to that y and report on UP if the value
        // changed.
        onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, toY, 0))
        onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, toY, 0))
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text.
     */
    private fun View.find(text: String): TextView? = (this as? TextView)?.takeIf { it.text.toString() == text }
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(text) } }

    private fun dialogTitled(title: String) = phone.waitFor(title) {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.window!!.decorView.find(title) != null }
    }

    @Test
    fun showsEachStateFromTheFanAndReconnectsAfterADrop() {
        phone = Phone()
        phone.fan.voltage = 12.5f
        val main = phone.launch().get()
        phone.fanGot("GX")
        // Voltage is shown with two decimals and a comma separator, so 12.5 appears as 12,50V.
        phone.until("the state on screen") { main.text(R.id.voltsValue) == "12,50V" }
        assertEquals("0,02A", main.text(R.id.ampsValue))
        assertEquals("0W", main.text(R.id.wattsValue))
        // Slider value -1 is the fan-off position.
        assertEquals(-1, main.slider().value)
        assertTrue(main.controlsEnabled())
        assertEquals(R.drawable.auto_indicator_off, shadowOf(main.findViewById<View>(R.id.autoHoldIndicator).background).createdFromResId)

        phone.fan.dropLinks()
        phone.until("the reconnect toast") { ShadowToast.showedToast("Reconnecting...") }
        // During the reconnect the controls stay disabled until the fan sees GX again.
        assertFalse(main.controlsEnabled())
        phone.fanGot("GX")
        phone.until("controls back on") { main.controlsEnabled() }
    }

    @Test
    fun aDropBecauseBluetoothWentOffLeavesTheScreenRunning() {
        phone = Phone()
        val controller = phone.launch()
        val main = controller.get()
        phone.fanGot("GX")
        // Bluetooth is turned off, with background scanning also unavailable, before the link
        // drops.
        shadowOf(phone.adapter).setBleScanAlwaysAvailable(false)
        shadowOf(phone.adapter).setEnabled(false)
        phone.fan.dropLinks()
        phone.until("the reconnect toast") { ShadowToast.showedToast("Reconnecting...") }
        phone.idle(1000)
        // Pausing and resuming must not start a scan while Bluetooth is off.
        controller.pause().resume()
        assertFalse(main.controlsEnabled())
        assertFalse(phone.ble.isCurrentlyScanning())
    }

    @Test
    fun withBluetoothOffTheScreenOnlyAsksToTurnItOn() {
        phone = Phone()
        shadowOf(phone.adapter).setEnabled(false)
        val main = phone.launch().get()
        // The screen is still built with its title, a toast asks for Bluetooth, and no scan
        // starts.
        assertEquals("CalvoDor", main.supportActionBar!!.title)
        assertEquals("Please enable Bluetooth", ShadowToast.getTextOfLatestToast())
        assertFalse(phone.ble.isCurrentlyScanning())
    }

    @Test
    fun asksForTheBluetoothPermissionsItLacks() {
        phone = Phone()
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(phone.app).denyPermissions(*permissions)
        val main = phone.launch().get()
        // Both denied permissions are requested together, in this order.
        assertEquals(permissions.toList(), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun sliderAndButtonsReachTheFanAsCommands() {
        val main = connected()
        // y 0 is the top of the slider, value 9, sent as S9; the bottom, at the slider's height,
        // is value -1, sent as A0.
        main.drag(0f)
        phone.fanGot("S9")
        // The slider set from the fan's state must not send a command, which the check at the end
        // confirms.
        phone.until("the slider set from the state") { main.slider().value == 9 }
        main.drag(main.slider().height.toFloat())
        phone.fanGot("A0")

        main.findViewById<Button>(R.id.autoHoldButton).performClick()
        phone.fanGot("H1")
        phone.until("the auto-hold light") {
            shadowOf(main.findViewById<View>(R.id.autoHoldIndicator).background).createdFromResId == R.drawable.auto_indicator_on
        }
        main.findViewById<Button>(R.id.autoHoldButton).performClick()
        main.findViewById<Button>(R.id.directionButton).performClick()
        phone.fanGot("H0", "D1")
        // The 200 ms idle gives any command caused by state updates time to arrive before checking
        // that none did.
        phone.idle(200)
        assertTrue("no command when the code sets the slider", phone.fan.commands.isEmpty())
    }

    @Test
    fun setupScreenSavesTheCodeAndTheAppConnects() {
        // With no saved code, the app opens SetupActivity for a result.
        val main = connected(savedCode = null)
        val request = phone.waitFor("the setup screen") { shadowOf(main).nextStartedActivityForResult }
        val setup = Robolectric.buildActivity(SetupActivity::class.java, request.intent).setup().get()
        assertEquals("Device: ${phone.fan.address}", setup.text(R.id.deviceAddressText))
        // Seven digits are refused with a toast and the screen stays open.
        setup.findViewById<EditText>(R.id.setupCodeInput).setText("1234567")
        setup.findViewById<Button>(R.id.connectButton).performClick()
        assertEquals("Setup code must be at least 8 digits", ShadowToast.getTextOfLatestToast())
        assertFalse(setup.isFinishing)

        // The dash is dropped, so 1234-5678 is saved as 12345678 under the fan's address, with
        // result code 100.
        setup.findViewById<EditText>(R.id.setupCodeInput).setText("1234-5678")
        setup.findViewById<Button>(R.id.connectButton).performClick()
        assertEquals(100, shadowOf(setup).resultCode)
        assertEquals("12345678", phone.codes.getString(phone.fan.address, null))
        // The setup result is passed back to MainActivity explicitly, after which it connects.
        shadowOf(main).receiveResult(request.intent, shadowOf(setup).resultCode, shadowOf(setup).resultIntent)
        phone.fanGot("GX")
        phone.until("controls on") { main.controlsEnabled() }
    }

    @Test
    fun cancellingTheSetupScreenScansAgain() {
        val main = connected(savedCode = null)
        val request = phone.waitFor("the setup screen") { shadowOf(main).nextStartedActivityForResult }
        val setup = Robolectric.buildActivity(SetupActivity::class.java, request.intent).setup().get()
        setup.findViewById<Button>(R.id.cancelButton).performClick()
        // A cancel with no result intent makes MainActivity scan again and, on finding the fan,
        // reopen setup.
        shadowOf(main).receiveResult(request.intent, shadowOf(setup).resultCode, null)
        phone.waitFor("the setup screen again, after a rescan") { shadowOf(main).nextStartedActivityForResult }
    }

    @Test
    fun aRefusedCodeIsForgottenAndOpensTheSetupScreenOnce() {
        // The saved code differs from the fan's, so the fan refuses the signed request.
        val main = connected(savedCode = "87654321")
        phone.waitFor("the setup screen") { shadowOf(main).nextStartedActivityForResult }
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast())
        assertNull(phone.codes.getString(phone.fan.address, null))
        // A second refusal must not open another setup screen.
        phone.fan.notify("HMACERR".toByteArray())
        phone.idle(200)
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun promptsForCalibrationAndBlocksWhileItRuns() {
        phone = Phone()
        // The fan reports no calibration, so a prompt appears after connecting.
        phone.fan.hasCalibration = false
        val main = phone.launch().get()
        dialogTitled("Calibration recommended").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the prompt sends CX after the initial GX.
        phone.fanGot("GX", "CX")
        val blocking = dialogTitled("Calibrating…")
        // The calibrating dialog cannot be dismissed, and the controls stay off until it closes.
        assertFalse(shadowOf(blocking).isCancelable)
        assertFalse(main.controlsEnabled())
        phone.until("the calibration to end") { !blocking.isShowing && main.controlsEnabled() }
        assertTrue(phone.fan.hasCalibration)
    }

    @Test
    fun sevenQuickLogoTapsOpenDiagnosticsThatCopy() {
        val main = connected()
        repeat(6) { main.findViewById<View>(R.id.logoImage).performClick() }
        // A pause longer than one second resets the tap count, so the next six taps alone open
        // nothing.
        phone.idle(1001)
        repeat(6) { main.findViewById<View>(R.id.logoImage).performClick() }
        assertNull(ShadowDialog.getLatestDialog())
        // The seventh tap of the second run opens Diagnostics.
        main.findViewById<View>(R.id.logoImage).performClick()
        val dialog = dialogTitled("Diagnostics")
        dialog.window!!.decorView.find("Copy")!!.performClick()
        val copied = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied report holds the connection and state lines as shown.
        assertTrue(copied, copied.contains("Connected: Yes\nActive: No\nSpeed: 0"))
        assertTrue(copied, copied.contains("Connected MAC: ${phone.fan.address}\nLast RSSI: -58 dBm"))
        // The neutral button sends RX to the fan.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        phone.fanGot("RX")
    }

    @Test
    fun leavingTheAppDisconnectsAfterThirtySecondsAndComingBackRescans() {
        phone = Phone()
        val controller = phone.launch()
        phone.fanGot("GX")
        controller.pause()
        // The link is still up 29 s after pausing and closes at 30 s, with every GATT opened for
        // the fan closed.
        phone.idle(29_000)
        assertTrue(phone.ble.isConnected())
        phone.idle(1_000)
        assertFalse(phone.ble.isConnected())
        val gatts = shadowOf(phone.adapter.getRemoteDevice(phone.fan.address)).bluetoothGatts
        assertTrue(gatts.all { shadowOf(it as BluetoothGatt).isClosed })
        // Resuming scans again and reconnects.
        controller.resume()
        phone.fanGot("GX")
        phone.until("connected again") { phone.ble.isConnected() }
    }
}
