/*
 * A NoInitScrollLinearLayoutManager that also blocks scrolling in both directions until the
 * adapter holds more items than a set threshold. With the default threshold of 0, it scrolls like
 * its parent once any item exists.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import android.util.AttributeSet

class ScrollLockLinerLayoutManager : NoInitScrollLinearLayoutManager {

    private var scrollLockThreshold: Int = 0

    constructor(context: Context) : super(context)
    constructor(
        context: Context,
        orientation: Int,
        reverseLayout: Boolean
    ) : super(
        context,
        orientation,
        reverseLayout
    )

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
        : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    fun setScrollThreshold(count: Int) {
        scrollLockThreshold = count
    }

    override fun canScrollVertically(): Boolean {
        // With a threshold of 5, five items lock scrolling, and six restore the parent's answer.
        return if (scrollLockThreshold < itemCount) {
            super.canScrollVertically()
        } else {
            false
        }
    }

    override fun canScrollHorizontally(): Boolean {
        return if (scrollLockThreshold < itemCount) {
            super.canScrollHorizontally()
        } else {
            false
        }
    }
}
