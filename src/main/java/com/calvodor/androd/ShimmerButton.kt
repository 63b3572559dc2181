/*
 * Material button that fades to half opacity while disabled and sweeps a soft white band across
 * itself. An endless two-second animator moves an offset from -1 to 2 and asks for a redraw on
 * each tick. onDraw then paints a gradient centred at that fraction of the width inside a rounded
 * clip. setEnabled and the window attach and detach callbacks start or cancel the animator.
 */
package com.calvodor.androd

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import com.google.android.material.button.MaterialButton

/**
 * A button that shows a shimmer effect when disabled.
 */
class ShimmerButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialButton(context, attrs, defStyleAttr) {

    private var shimmerAnimator: ValueAnimator? = null
    private var shimmerOffset: Float = 0f
    private val shimmerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Clip corner radius of 12dp in pixels, for example 36px at density 3.
     */
    private val cornerRadius = 12f * context.resources.displayMetrics.density

    init {
        setupShimmerAnimation()
    }

    private fun setupShimmerAnimation() {
        // The range lets the band start and end fully outside the view: at -1 it spans -1.3 to
        // -0.7 of the width, and at 2 it spans 1.7 to 2.3.
        shimmerAnimator = ValueAnimator.ofFloat(-1f, 2f).apply {
            duration = 2000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                shimmerOffset = animation.animatedValue as Float
                invalidate()
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1.0f else 0.5f
        
        if (enabled) {
            // Stop shimmer when enabled
            shimmerAnimator?.cancel()
        } else {
            // Start shimmer when disabled
            shimmerAnimator?.start()
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw shimmer effect if disabled
        if (!isEnabled && width > 0 && height > 0) {
            // Clip to rounded rectangle bounds
            val clipPath = Path().apply {
                addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, Path.Direction.CW)
            }
            canvas.save()
            canvas.clipPath(clipPath)

            val shimmerWidth = width * 0.3f
            // Example: width 200 and offset 0.5 give a band from 40 to 160 px, brightest at 100.
            val startX = (width * shimmerOffset) - shimmerWidth
            val endX = (width * shimmerOffset) + shimmerWidth

            // CLAMP extends the transparent end colours, so everything outside the band stays
            // unchanged.
            shimmerPaint.shader = LinearGradient(
                startX, 0f, endX, 0f,
                intArrayOf(
                    0x00FFFFFF, // Transparent white
                    0x50FFFFFF.toInt(), // Semi-transparent white
                    0x00FFFFFF
                ),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )

            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), shimmerPaint)
            canvas.restore()
        }
    }

    // Starts the shimmer of a button shown disabled: one disabled in its layout, whose
    // setEnabled(false) came before the animator existed, or one detached and attached again.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isEnabled) shimmerAnimator?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling on detach stops redraw requests for a view that is not shown;
        // onAttachedToWindow restarts the animator if the button is still disabled.
        shimmerAnimator?.cancel()
    }
}
