/*
 * Animates a view's height by writing a new layout height and requesting layout on each frame;
 * with a null view, every step does nothing.
 */
package com.mellatro.academia.ui.common.widget

import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class ResizeAnimation(
    private val view: View?,
    private val addHeight: Int,
    private val startHeight: Int,
    attrs: AttributeSet? = null
) : Animation(view?.context, attrs) {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // For example, a start of 100 with an add of -40 at interpolatedTime 0.5 gives 80.
        val newHeight = startHeight + addHeight * interpolatedTime
        view?.layoutParams?.height = newHeight.toInt()
        view?.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
