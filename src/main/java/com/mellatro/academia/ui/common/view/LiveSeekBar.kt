/*
 * Draws a flat bar that fills from the left edge to a fraction of the view's width, for live
 * playback progress. updateSeek() takes a fraction where 1 means full width.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.mellatro.academia.R

class LiveSeekBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint: Paint
    private var percentage = 0F
    /**
     * Without XML attributes this white stays in use; with attributes but no lsbSeekColor, the
     * color falls back to acNotification.
     */
    private var seekColor = Color.WHITE
    private var prevPercentage = 0F

    init {
        initAttrs(attrs)
        paint = Paint()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        paint.color = seekColor
        // The filled width is width times percentage; for example, 0.25 on a 400px view fills
        // 100px.
        canvas?.drawRect(0.toFloat(), 0.toFloat(),
                width.toFloat() * percentage, height.toFloat(),
                paint)
    }

    fun updateSeek(percentage: Float) {
        // Only values above 1 are clamped to 1.
        this.percentage = if (percentage > 1) 1F else percentage
        // Redraws only when the value changes, to avoid an invalidate on every repeated update.
        if (prevPercentage != this.percentage) {
            prevPercentage = this.percentage
            invalidate()
        }
    }

    private fun initAttrs(attrs: AttributeSet?) {
        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.LiveSeekBar).apply {
                seekColor = getColor(R.styleable.LiveSeekBar_lsbSeekColor, ContextCompat.getColor(context, R.color.acNotification))
            }.recycle()
        }
    }
}
