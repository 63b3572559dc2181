/*
 * Robolectric tests for the battery widget and the worker that feeds it, driven through the Phone
 * helper, which each test closes afterwards. The init block clears the static WorkManager and
 * AppInitializer instances by reflection and then starts the startup provider, so every test gets
 * a newly initialized WorkManager. The tests check three things: that the widget goes from its
 * loading view to a voltage, that the unique work "battery_update" keeps one entry when a second
 * widget is added, and that runWorker yields success, retry or failure.
 */
package com.calvodor.androd

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val phone = Phone()

    init {
        // Each test is a new process: no WorkManager yet, and Android starts the manifest's
        // providers (androidx.startup's, which initializes WorkManager), as Robolectric does not.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            // Passing null as the receiver reaches the static field, and writing null empties it.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @After
    fun powerOff() = phone.close()

    @Test
    fun widgetShowsTheVoltageItsWorkerFetches() {
        val widgets = shadowOf(AppWidgetManager.getInstance(phone.app))
        val id = widgets.createWidget(WidgetBattery::class.java, R.layout.widget_battery)
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.widgetBatteryLoading).visibility)
        // "12,60V" is a voltage of 12.6 shown with two decimals and a comma as the separator.
        phone.until("the voltage on the widget") { widgets.getViewFor(id).findViewById<TextView>(R.id.widgetBatteryVoltage).text.toString() == "12,60V" }
        assertEquals("0 min ago", widgets.getViewFor(id).findViewById<TextView>(R.id.widgetBatteryAge).text.toString())
        // single() throws on zero or several entries, so this also asserts that exactly one work
        // runs under the name.
        val scheduled = { WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("battery_update").get().single().id }
        val first = scheduled()
        widgets.createWidget(WidgetBattery::class.java, R.layout.widget_battery)
        assertEquals("a second widget keeps the scheduled worker", first, scheduled())
    }

    /** Runs the worker once through WorkManager and waits for its outcome. */
    private fun runWorker(): WorkInfo {
        val request = OneTimeWorkRequest.from(BatteryUpdateWorker::class.java)
        val work = WorkManager.getInstance(phone.app).apply { enqueue(request) }
        return phone.waitFor("the worker") {
            // A worker that returns retry goes back to ENQUEUED rather than a finished state, so
            // runAttemptCount > 0 is what lets a retry count as an outcome; until then takeIf
            // gives null and waitFor keeps polling.
            work.getWorkInfoById(request.id).get().takeIf { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 }
        }
    }

    @Test
    fun theWorkerKeepsTheAppsLinkOpen() {
        phone.ble.startScanning(phone.adapter.bluetoothLeScanner)
        phone.fanGot("GX")
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        phone.fanGot("GX")
        assertTrue(phone.ble.isConnected())
        assertEquals(12.6f, phone.app.getSharedPreferences("widget_battery", 0).getFloat("battery_voltage", 0f))
    }

    @Test
    fun theWorkerRetriesWithoutAVoltageAndFailsWithoutASavedFan() {
        phone.fan.voltage = 0f
        phone.ble.startScanning(phone.adapter.bluetoothLeScanner)
        phone.fanGot("GX")
        val retried = runWorker()
        // With the voltage set to 0 the first run is retried once, so the worker is ENQUEUED with
        // runAttemptCount 1.
        assertEquals(WorkInfo.State.ENQUEUED to 1, retried.state to retried.runAttemptCount)
        phone.ble.disconnect()
        // With the link dropped and the saved codes cleared, the next run has no fan to use, so
        // its outcome is FAILED.
        phone.codes.edit().clear().commit()
        assertEquals(WorkInfo.State.FAILED, runWorker().state)
    }
}
