/*
 * Stateless Quick Settings tile that always hands BaseFanTileService ("speed_up", 0); its icon and
 * description ignore the tile state.
 */
package com.calvodor.androd

class FanSpeedUpTileService : BaseFanTileService() {
    override val notificationId = 1003
    override val tileLabel = "Faster"
    override val notificationText = "Increasing fan speed..."

    override fun getCommand(): Pair<String, Int> {
        return Pair("speed_up", 0)
    }

    override fun getIcon(state: Int): Int {
        return R.drawable.ic_faster
    }

    override fun getContentDescription(state: Int): String {
        return "Increase fan speed"
    }
}
