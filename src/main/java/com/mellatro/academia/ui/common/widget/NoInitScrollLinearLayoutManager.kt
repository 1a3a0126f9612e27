/*
 * A LinearLayoutManager that logs and swallows any exception thrown while laying out children. It
 * also turns down requests to bring a child rectangle onto the screen, so focus changes do not
 * scroll the list. Its constructors pass their arguments straight to LinearLayoutManager.
 */
package com.mellatro.academia.ui.common.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

/**
 * RecyclerViewで初期スクロールさせないようにオーバーライドしたクラス
 */
open class NoInitScrollLinearLayoutManager : LinearLayoutManager {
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

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * レイアウト時の例外をtry-catchで回避する
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // If super.onLayoutChildren throws an Exception, that layout pass stops where it was and
        // the error only goes to Timber.e. Nothing is rethrown, so the caller sees a normal
        // return; an Error is not caught.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * フォーカスの場所にスクロールさせないようにオーバーライド
     */
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        // Returning false reports that no scroll took place, so an off-screen focused child stays
        // where it is.
        return false
    }
}
