package com.mellatro.academia.ui.videodetail

import android.content.Context

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Unlike the default direction-based snap, the target ends at the top either way.
 */
class ListSmoothScroller(private val recyclerView: RecyclerView, context: Context) :
        LinearSmoothScroller(context) {

    // align the target item with the top of the list
    override fun getVerticalSnapPreference(): Int = SNAP_TO_START
}
