package com.calvodor.androd

import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import androidx.core.app.NotificationCompat

/**
 * Base class for quick settings tiles that send specific fan commands.
 * Handles the progress notification and tile appearance.
 */
abstract class BaseFanTileService : TileService() {

    /**
     * Get the command to send (string, repeat count).
     */
    protected abstract fun getCommand(): Pair<String, Int>

    /**
     * Get the notification ID for this tile service.
     */
    protected abstract val notificationId: Int

    /**
     * Get the notification text to display while sending.
     */
    protected abstract val notificationText: String

    /**
     * Get the tile label for this service.
     */
    protected abstract val tileLabel: String

    /**
     * Get the drawable resource ID for the icon based on tile state.
     */
    protected abstract fun getIcon(state: Int): Int

    /**
     * Get the content description for accessibility based on tile state.
     */
    protected abstract fun getContentDescription(state: Int): String

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()

        val (command, repeat) = getCommand()
        // Shown before sending starts so feedback is immediate; onProgress shows it again under the
        // same ID, which replaces it rather than adding a second one.
        showProgressNotification()

        // Use BleManager to send the quick command
        val bleManager = BleManager.getInstance(this)
        bleManager.sendQuickCommand(command, repeat,
            onProgress = {
                showProgressNotification()
            },
            onComplete = {
                dismissNotification()
            }
        )
    }

    /**
     * Show an ongoing low-priority progress notification while the command is sent.
     */
    private fun showProgressNotification() {
        // Must match the ID created in createNotificationChannel, or the notification is posted to
        // a channel that does not exist.
        val channelId = "tile_commands"

        // Creating a channel whose ID already exists only updates its name and description, so
        // this runs on every show.
        createNotificationChannel()

        // The notification icon never follows the tile's current state.
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(notificationText)
            .setSmallIcon(getIcon(Tile.STATE_UNAVAILABLE))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(notificationId, notification)
    }

    private fun dismissNotification() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        // notificationId must return the same value on every call, or this cancels a different
        // notification than the one shown.
        notificationManager.cancel(notificationId)
    }

    private fun createNotificationChannel() {
        val channelId = "tile_commands"
        val channel = NotificationChannel(
            channelId,
            "Tile Commands",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows progress when sending commands from tiles"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Update the tile label, icon, and content description.
     */
    protected fun updateTileState() {
        // qsTile is null while the tile is not bound; nothing is updated then.
        val tile = qsTile ?: return
        tile.label = tileLabel
        tile.icon = Icon.createWithResource(this, getIcon(tile.state))
        tile.contentDescription = getContentDescription(tile.state)
        // Changes to label, icon and description are not shown until updateTile is called.
        tile.updateTile()
    }
}
