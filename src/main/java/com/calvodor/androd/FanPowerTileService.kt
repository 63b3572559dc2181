/*
 * Quick Settings tile for fan power: each command request flips the tile's own state first, then
 * reports the new on/off value as ("active", 1) or ("active", 0).
 */
package com.calvodor.androd

import android.service.quicksettings.Tile

class FanPowerTileService : BaseFanTileService() {
    override val notificationId = 1001
    override val tileLabel = "Fan Power"
    override val notificationText = "Toggling fan power..."

    override fun getCommand(): Pair<String, Int> {
        // This flips the current state.
        val newState = if (qsTile.state == Tile.STATE_ACTIVE) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        // Any starting state other than active, including unavailable, flips to active and sends
        // 1; an active tile flips to inactive and sends 0.
        val activeValue = if (newState == Tile.STATE_ACTIVE) 1 else 0

        // Update tile immediately for instant feedback
        qsTile.state = newState
        updateTileState()

        return Pair("active", activeValue)
    }

    override fun getIcon(state: Int): Int {
        return R.drawable.ic_power
    }

    override fun getContentDescription(state: Int): String {
        return if (state == Tile.STATE_ACTIVE) {
            "Fan is ON"
        } else {
            "Fan is OFF"
        }
    }
}
