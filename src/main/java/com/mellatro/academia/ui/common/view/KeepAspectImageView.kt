/*
 * Sizes an image view so that its height follows its width through a fixed width-to-height ratio
 * taken from the kaWidthRatio and kaHeightRatio attributes. With kaDefectKeepAspect set, the
 * height is capped at the display height.
 */
package com.mellatro.academia.ui.common.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import com.mellatro.academia.R

class KeepAspectImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    var imageRatio = 1f
    /**
     * Display size, looked up on the first measure and then cached; (0, 0) means not yet known.
     */
    private val point = Point(0, 0)
    private var defectKeepAspect = false

    init {

        val array = context.obtainStyledAttributes(attrs, R.styleable.KeepAspectImageView)
        try {
            val width = array.getFloat(R.styleable.KeepAspectImageView_kaWidthRatio, 1f)
            val height = array.getFloat(R.styleable.KeepAspectImageView_kaHeightRatio, 1f)
            defectKeepAspect = array.getBoolean(R.styleable.KeepAspectImageView_kaDefectKeepAspect, false)
            imageRatio = width / height
        } finally {
            array.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored. For example, a 16:9 ratio (about 1.78) with a width of 1080
        // gives a height of 607.
        val height = (width / imageRatio).toInt()

        if (point.x == 0 && point.y == 0) {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    .defaultDisplay.getSize(point)
        }

        // The cap breaks the ratio: the view keeps its full width but takes the display height.
        setMeasuredDimension(width, if (defectKeepAspect && height > point.y) point.y else height)
    }
}
