/*
 * Stateless Quick Settings tile that always hands BaseFanTileService ("speed_down", 0); its icon
 * and description ignore the tile state.
 */
package com.calvodor.androd

class FanSpeedDownTileService : BaseFanTileService() {
    override val notificationId = 1004
    override val tileLabel = "Slower"
    override val notificationText = "Decreasing fan speed..."

    override fun getCommand(): Pair<String, Int> {
        return Pair("speed_down", 0)
    }

    override fun getIcon(state: Int): Int {
        return R.drawable.ic_slower
    }

    override fun getContentDescription(state: Int): String {
        return "Decrease fan speed"
    }
}
