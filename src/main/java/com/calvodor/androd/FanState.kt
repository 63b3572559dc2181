/*
 * Immutable value holding the fan's flags, integer speed, and float voltage, current and power
 * readings.
 */
package com.calvodor.androd

data class FanState(
    val active: Boolean,
    val direction: Boolean,
    val autoHold: Boolean,
    val hasCalibration: Boolean,
    val isCalibrating: Boolean,
    val speed: Int,
    val voltage: Float,
    val current: Float,
    val power: Float
)
