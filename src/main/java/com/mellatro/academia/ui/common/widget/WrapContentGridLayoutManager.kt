/*
 * Lays out a grid as GridLayoutManager does, but logs and drops any exception thrown while laying
 * out children.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

/**
 * GridLayoutManager for lists whose rows change while laid out, as NoInitScrollLinearLayoutManager.
 */
class WrapContentGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    /**
     * レイアウト時の例外をtry-catchで回避する
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // An Exception from the layout pass is logged and not rethrown, so that pass stops early
        // and the app keeps running.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
