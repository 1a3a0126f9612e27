/*
 * Draws a row of page-indicator dots that follow a horizontal RecyclerView. setRecyclerView builds
 * one dot per item through createPageControl, then registers a scroll listener that resets every
 * dot and highlights the one at the last visible position. The dot list and the current listener
 * are kept as fields, so a repeated call rebuilds the dots and swaps the listener instead of
 * adding more.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R

class PageControlView : LinearLayout {

    /**
     * Holds one dot per adapter item, indexed by item position.
     */
    private var imageViews: MutableList<ImageView> = mutableListOf()
    private var scrollListener: RecyclerView.OnScrollListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * An empty list returns early and leaves any earlier dots and listener in place.
     */
    fun setRecyclerView(recyclerView: RecyclerView, layoutManager: LinearLayoutManager) {
        // The dot count is fixed from this snapshot; items added later get no dot.
        val itemCount = layoutManager.itemCount
        if (itemCount < 1) {
            return
        }
        createPageControl(itemCount)
        // A repeated call replaces the listener of the earlier one.
        scrollListener?.let { recyclerView.removeOnScrollListener(it) }
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // With 5 items and items 3 and 4 on screen, this gives 4, so the last dot lights.
                // If no position is found, getOrNull yields null and no dot is selected.
                val currentPos = layoutManager.findLastVisibleItemPosition()
                val count = layoutManager.itemCount
                (0 until minOf(count, imageViews.size)).forEach {
                    imageViews[it].setImageResource(R.drawable.shape_page_control_default)
                }
                imageViews.getOrNull(currentPos)?.setImageResource(R.drawable.shape_page_control_selected)
            }
        }.also { recyclerView.addOnScrollListener(it) }
    }

    private fun createPageControl(itemCount: Int) {
        // Dots from an earlier call are replaced, not appended to.
        imageViews.forEach { removeView(it) }
        imageViews.clear()
        (0 until itemCount)
            .map {
                with(ImageView(context)) {
                    setImageResource(R.drawable.shape_page_control_default)
                    val size = resources.getDimensionPixelSize(R.dimen.material_size_00_5)
                    val params = LinearLayout.LayoutParams(size, size)
                    // Half the size on each side leaves a gap equal to one dot's width between
                    // neighbours.
                    params.setMargins(size / 2, 0, size / 2, 0)
                    layoutParams = params
                    this
                }
            }
            .forEach {
                imageViews.add(it)
                addView(it)
            }
        // itemCount is at least 1 here, because setRecyclerView returns early otherwise, so index
        // 0 exists. The first dot shows as selected before any scroll.
        imageViews[0].setImageResource(R.drawable.shape_page_control_selected)
    }
}
