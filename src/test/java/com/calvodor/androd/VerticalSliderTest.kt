/*
 * Drives VerticalSlider with raw touch events on a 100 x 1100 layout, recording every value its
 * listener hears. The thumb radius there is 25, and the track runs from y 1075 (value -1) to y 25
 * (value 9), 105 px per step.
 */
package com.calvodor.androd

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VerticalSliderTest {
    private val heard = mutableListOf<Int>()
    private val slider = VerticalSlider(RuntimeEnvironment.getApplication()).apply {
        layout(0, 0, 100, 1100)
        setOnValueChangeListener { heard.add(it) }
    }

    private fun drag(fromY: Float, toY: Float) {
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, fromY, 0))
        slider.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50f, toY, 0))
        slider.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50f, toY, 0))
    }

    @Test
    fun userDragCallsListenerButCodeDoesNot() {
        slider.value = 3
        drag(1075f, 0f)
        assertEquals(listOf(9), heard)
        assertEquals(9, slider.value)
        slider.value = 5
        // The 5 set by code is not heard. The drag below the track clamps to -1, which differs
        // from 5 and is heard.
        drag(1100f, 1100f)
        assertEquals(listOf(9, -1), heard)
    }

    @Test
    fun disabledSliderIgnoresTouchAndADragBackToTheStartIsNoChange() {
        slider.isEnabled = false
        drag(1100f, 0f)
        slider.isEnabled = true
        slider.value = 4
        // y 550 is the midpoint, fraction 0.5, which is 5 steps and so value 4. That equals the
        // start, so nothing is heard.
        drag(0f, slider.height / 2f)
        assertEquals(emptyList<Int>(), heard)
        assertEquals(4, slider.value)
    }
}
