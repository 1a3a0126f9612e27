/*
 * Extends CollapsingToolbarLayout with one registered callback that runs at the start of every
 * draw pass, so a caller can react each time the layout redraws.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.google.android.material.appbar.CollapsingToolbarLayout

class CustomCollapsingToolbarLayout : CollapsingToolbarLayout {
    private var callback: (() -> Unit)? = null

    // region constructor
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)
    // endregion

    // region lifecycle

    override fun draw(canvas: Canvas) {
        callback?.invoke()
        super.draw(canvas)
    }

    // endregion

    fun onAttachDrawEvent(callback: () -> Unit) {
        // Only one callback is kept; registering again replaces the earlier one.
        this.callback = callback
    }
}
