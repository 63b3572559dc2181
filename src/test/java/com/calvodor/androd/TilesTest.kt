/*
 * Tests the quick-settings tile services under Robolectric. tap() mimics the system showing a tile
 * and the user clicking it, then checks the progress notification's title. doneWith() waits for
 * that notification to be removed once the command has gone. The tests cover each tile's label,
 * icon, notification id and command, the power tile's toggling, and a tap with no saved fan.
 */
package com.calvodor.androd

import android.app.Notification
import android.app.NotificationManager
import android.service.quicksettings.Tile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TilesTest {
    private val phone = Phone()
    private val notifications = shadowOf(phone.app.getSystemService(NotificationManager::class.java))

    @After
    fun powerOff() = phone.close()

    /** Android binds the tile, shows it (onStartListening), and the user taps it. */
    private fun tap(tile: BaseFanTileService, notificationId: Int, notificationText: String) {
        // onStartListening comes first, as when the tile is shown, and onClick follows.
        tile.onStartListening()
        tile.onClick()
        assertEquals(notificationText, notifications.getNotification(notificationId).extras.getString(Notification.EXTRA_TITLE))
    }

    private fun doneWith(notificationId: Int) =
        phone.until("the notification to go") { notifications.getNotification(notificationId) == null }

    @Test
    fun eachTileShowsItselfAndSendsItsCommandToTheSavedFan() {
        // One row per tile: its class, label, icon, notification id, notification text and the
        // command the fan should receive.
        class Case(val type: Class<out BaseFanTileService>, val label: String, val icon: Int, val id: Int, val text: String, val command: String)
        for (case in listOf(
            Case(FanDirectionTileService::class.java, "Airflow Direction", R.drawable.ic_inout, 1002, "Changing airflow direction...", "D1"),
            Case(FanSpeedUpTileService::class.java, "Faster", R.drawable.ic_faster, 1003, "Increasing fan speed...", "S+"),
            Case(FanSpeedDownTileService::class.java, "Slower", R.drawable.ic_slower, 1004, "Decreasing fan speed...", "S-"))) {
            val tile = Robolectric.setupService(case.type)
            tap(tile, case.id, case.text)
            assertEquals(case.label, tile.qsTile.label)
            assertEquals(case.icon, tile.qsTile.icon.resId)
            phone.fanGot(case.command)
            doneWith(case.id)
        }
    }

    @Test
    fun thePowerTileFlipsItsStateAndSendsTheNewOne() {
        val tile = Robolectric.setupService(FanPowerTileService::class.java)
        // The tile starts inactive, so the first tap turns the fan on with A1 and the second turns
        // it off with A0.
        tile.qsTile.state = Tile.STATE_INACTIVE
        tap(tile, 1001, "Toggling fan power...")
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("Fan is ON", tile.qsTile.contentDescription)
        phone.fanGot("A1")
        doneWith(1001)
        tap(tile, 1001, "Toggling fan power...")
        assertEquals("Fan is OFF", tile.qsTile.contentDescription)
        phone.fanGot("A0")
        doneWith(1001)
    }

    @Test
    fun withNoSavedFanATapEndsWithoutAConnection() {
        phone.codes.edit().clear().commit()
        Robolectric.setupService(FanSpeedUpTileService::class.java).onClick()
        // There is neither a notification nor a GATT, because without a saved code the tap never
        // connects.
        assertNull(notifications.getNotification(1003))
        assertTrue(shadowOf(phone.adapter.getRemoteDevice(phone.fan.address)).bluetoothGatts.isEmpty())
    }
}
