/*
 * Quick Settings tile that hands BaseFanTileService the fixed command ("direction", 1) with a
 * static icon, describing airflow from the tile's state.
 */
package com.calvodor.androd

import android.service.quicksettings.Tile

class FanDirectionTileService : BaseFanTileService() {
    override val notificationId = 1002
    override val tileLabel = "Airflow Direction"
    override val notificationText = "Changing airflow direction..."

    override fun getCommand(): Pair<String, Int> {
        return Pair("direction", 1)
    }

    override fun getIcon(state: Int): Int {
        return R.drawable.ic_inout
    }

    override fun getContentDescription(state: Int): String {
        // Only STATE_ACTIVE reads as reverse; inactive and unavailable both read as forward.
        return if (state == Tile.STATE_ACTIVE) {
            "Reverse Airflow"
        } else {
            "Forward Airflow"
        }
    }
}
