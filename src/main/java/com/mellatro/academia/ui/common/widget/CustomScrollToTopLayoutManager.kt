/*
 * Overrides only smoothScrollToPosition, creating a new LinearSmoothScroller for each call. All
 * other behaviour comes from NoInitScrollLinearLayoutManager.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * スムーズスクロール時に対象位置を先頭（逆順レイアウトでは末尾）へ合わせるカスタムクラス
 */
class CustomScrollToTopLayoutManager(
        context: Context
) : NoInitScrollLinearLayoutManager(context) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // By default the snap edge depends on the scroll direction. This pins it, so an item
            // that is already partly visible still moves flush to the edge.
            override fun getVerticalSnapPreference(): Int {
                return if (reverseLayout) {
                    SNAP_TO_END
                } else {
                    SNAP_TO_START
                }
            }
        }
        // startSmoothScroll stops any smooth scroll that is still running before starting this
        // one.
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}
