/*
 * Draws a rounded track, a fill below the thumb and a circular thumb, and turns vertical touches
 * into an integer value. yFor maps a value to a thumb centre from the width, height and padding,
 * and valueAt inverts it, so drawing and touch share one geometry. A gesture records the value at
 * ACTION_DOWN and moves the value on every event. On ACTION_UP it reports only a changed value,
 * and on ACTION_CANCEL it restores the recorded one.
 */
package com.calvodor.androd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A vertical slider from -1 (off, at the bottom) to 9 (at the top). The listener hears only the
 * user: a drag that ends on a new value calls it, while setting value in code does not.
 */
class VerticalSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        const val MIN_VALUE = -1
        const val MAX_VALUE = 9
    }

    private var listener: ((Int) -> Unit)? = null
    private var valueAtTouchStart = MIN_VALUE
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFC680.toInt() }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF8C00.toInt() }

    var value: Int = MIN_VALUE
        set(newValue) {
            // Out-of-range values are clamped, so 12 becomes 9, and setting the value here never
            // calls the listener.
            field = newValue.coerceIn(MIN_VALUE, MAX_VALUE)
            invalidate()
        }

    fun setOnValueChangeListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1.0f else 0.5f
    }

    /** The thumb's centre for a value: -1 sits at the bottom of the padded track, 9 at its top. */
    private fun yFor(v: Int): Float {
        // The track ends are inset by the thumb radius so the thumb fits. For example, width 100,
        // height 1100 and no padding give a track from 25 to 1075, 105 px per step.
        val radius = width / 4f
        val top = paddingTop + radius
        val bottom = height - paddingBottom - radius
        return bottom - (bottom - top) * (v - MIN_VALUE) / (MAX_VALUE - MIN_VALUE)
    }

    private fun valueAt(y: Float): Int {
        val top = yFor(MAX_VALUE)
        val bottom = yFor(MIN_VALUE)
        // A view too small to leave a usable span keeps the current value.
        if (bottom <= top) return value
        val fraction = ((bottom - y) / (bottom - top)).coerceIn(0f, 1f)
        // Rounds to the nearest step: y 550 on that track gives fraction 0.5, which is 5 steps
        // above -1, so value 4.
        return MIN_VALUE + Math.round(fraction * (MAX_VALUE - MIN_VALUE))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val radius = width / 4f
        val thumbY = yFor(value)
        val half = width / 8f
        canvas.drawRoundRect(cx - half, yFor(MAX_VALUE), cx + half, yFor(MIN_VALUE), half, half, trackPaint)
        // At value -1 the thumb sits at the bottom end, so the fill has no height.
        canvas.drawRoundRect(cx - half, thumbY, cx + half, yFor(MIN_VALUE), half, half, fillPaint)
        canvas.drawCircle(cx, thumbY, radius, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                valueAtTouchStart = value
                value = valueAt(event.y)
            }
            MotionEvent.ACTION_MOVE -> value = valueAt(event.y)
            MotionEvent.ACTION_UP -> {
                value = valueAt(event.y)
                if (value != valueAtTouchStart) listener?.invoke(value)
            }
            // A cancelled gesture puts back the starting value without reporting it.
            MotionEvent.ACTION_CANCEL -> value = valueAtTouchStart
        }
        return true
    }
}
