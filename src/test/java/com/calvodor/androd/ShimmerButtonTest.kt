/*
 * Checks that a ShimmerButton created disabled through its attributes has started its shimmer once
 * it is placed in an activity. The test reads the private shimmerAnimator field by reflection, so
 * renaming that field breaks this test. The themed context gives the button the app's theme.
 */
package com.calvodor.androd

import android.animation.ValueAnimator
import android.app.Activity
import android.view.ContextThemeWrapper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShimmerButtonTest {
    @Test
    fun aButtonDisabledInItsLayoutShimmers() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_CalvoDor)
        val button = ShimmerButton(context, Robolectric.buildAttributeSet().addAttribute(android.R.attr.enabled, "false").build())
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(button)
        val shimmer = ShimmerButton::class.java.getDeclaredField("shimmerAnimator").apply { isAccessible = true }.get(button) as ValueAnimator
        assertTrue(shimmer.isStarted)
    }
}
