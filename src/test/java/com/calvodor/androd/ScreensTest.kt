package com.calvodor.androd

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun setupScreenOpensWithItsLayout() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SetupActivity::class.java)
            .putExtra("device_address", "AA:BB:CC:DD:EE:FF")
        val activity = Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
        assertEquals("Device: AA:BB:CC:DD:EE:FF", activity.findViewById<TextView>(R.id.deviceAddressText).text.toString())
    }

    @Test
    fun mainScreenOpensWithItsLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<VerticalSlider>(R.id.fanSlider))
    }
}
