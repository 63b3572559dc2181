// The start: launches the app the way Android's launcher does, under Robolectric (the Android host
// here), with the stand-in fan powered on, and prints and saves (target/*.png) what each screen shows.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dfan.code=12345678]
package com.calvodor.androd.stub

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.calvodor.androd.R
import com.calvodor.androd.VerticalSlider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Launches the app's launcher activity under Robolectric with Bluetooth on, permissions granted
 * and a StandInFan keyed by the fan.code property. It then fills in the setup screen the main
 * activity starts for a result: types the code, clicks connect and passes its result back. waitFor
 * runs the main looper in 10 ms steps until its probe returns non-null, failing after ten
 * wall-clock seconds. show prints the readings and saves the window as a PNG under target.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val code = System.getProperty("fan.code", "12345678")
        // The phone: Bluetooth on, and the user has allowed scanning and connecting.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val fan = StandInFan(app, code).apply { powerOn() }
        try {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
            val main = Robolectric.buildActivity(activityClass, launch).setup().get()
            show("Main screen (starting)", main)

            // The fan has no saved code yet: the app opens the setup screen, where the user types it.
            val request = waitFor("the setup screen") { shadowOf(main).nextStartedActivityForResult }
            val setup = Robolectric.buildActivity(Class.forName(request.intent.component!!.className)
                .asSubclass(Activity::class.java), request.intent).setup().get()
            setup.findViewById<EditText>(R.id.setupCodeInput).setText(code)
            println("Setup screen: ${setup.findViewById<TextView>(R.id.deviceAddressText).text}, code typed: $code")
            save(setup, "start-setup.png")
            setup.findViewById<Button>(R.id.connectButton).performClick()
            shadowOf(main).receiveResult(request.intent, shadowOf(setup).resultCode, shadowOf(setup).resultIntent)

            waitFor("the fan's state on screen") {
                main.findViewById<TextView>(R.id.voltsValue).text.takeIf { !it.startsWith("-") }
            }
            show("Main screen (connected)", main)
        } finally {
            fan.powerOff()
        }
    }

    private fun show(title: String, main: Activity) {
        val text = { id: Int -> main.findViewById<TextView>(id).text }
        val slider = main.findViewById<VerticalSlider>(R.id.fanSlider)
        val autoHold = main.findViewById<Button>(R.id.autoHoldButton)
        val direction = main.findViewById<Button>(R.id.directionButton)
        println("$title: ${text(R.id.voltsValue)} ${text(R.id.ampsValue)} ${text(R.id.wattsValue)}, " +
            "slider ${slider.value} (enabled ${slider.isEnabled}), " +
            "auto hold button enabled ${autoHold.isEnabled}, direction button enabled ${direction.isEnabled}")
        save(main, if (slider.isEnabled) "start-main.png" else "start-main-connecting.png")
    }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name")
    }

    private fun <T> waitFor(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }
}
