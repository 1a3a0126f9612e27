/*
 * Draws a progress bar as a track rectangle in bgColor with a filled rectangle in seekColor on
 * top. setProgress() takes a percentage from 0 to 100 and turns it into a fraction of the view's
 * width.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.mellatro.academia.R

class MovieProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint: Paint
    private val backGround: Paint

    /**
     * Both colors stay -1 (opaque white as an ARGB int) when the view is built without attributes.
     */
    private var seekColor = -1
    private var bgColor = -1
    /**
     * Fraction of the width that is filled; it starts half full until setProgress is called.
     */
    private var percentage = .5f

    init {
        initAttrs(attrs)
        paint = Paint()
        backGround = Paint()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        paint.color = seekColor
        backGround.color = bgColor
        // The track is drawn first so that the progress fill is painted over it.
        canvas?.drawRect(0f, 0f, width.toFloat() * 100, height.toFloat(), backGround)
        canvas?.drawRect(0f, 0f,
                width.toFloat() * percentage, height.toFloat(),
                paint)
    }

    fun setProgress(percentage: Float) {
        // For example, 40 becomes 0.4, filling 40% of the width; anything above 100 is capped at
        // full width.
        val per = percentage / 100
        this.percentage = if (per > 1) 1f else per
        invalidate()
    }

    private fun initAttrs(attrs: AttributeSet?) {
        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.MovieProgressBar).apply {
                seekColor = getColor(R.styleable.MovieProgressBar_mpbSeekColor, ContextCompat.getColor(context, R.color.accentPrimary))
                bgColor = getColor(R.styleable.MovieProgressBar_mpbTrackColor, ContextCompat.getColor(context, R.color.acProgressBarBackground))
            }.recycle()
        }
    }
}
