/*
 * After each scroll, finds the child whose midpoint is closest to the list's horizontal midpoint.
 * It sets isActivated to true on the chosen views of that child and to false on the same views of
 * every other child. Until setViewsToChangeColor is called, the id list is empty and no view
 * changes.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Horizontal topic carousel (item_topic_series). Views with the ids given to
 * setViewsToChangeColor are activated only in the item nearest the centre.
 */
class TopicSeriesRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var viewIds: List<Int> = emptyList()

    fun <T : ViewHolder> initialize(layoutManager: LayoutManager, adapter: Adapter<T>) {
        this.layoutManager = layoutManager
        this.adapter = adapter
    }

    fun setViewsToChangeColor(viewIds: List<Int>) {
        this.viewIds = viewIds
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        val center = width / 2
        val children = (0 until childCount).map { getChildAt(it) }
        // For example, in a 500-wide list a child spanning 100 to 300 is 50 away from the centre
        // at 250. Ties go to the earlier child. With no children the result is null and nothing is
        // activated.
        val nearest = children.minByOrNull { Math.abs((it.left + it.right) / 2 - center) }
        children.forEach { child ->
            viewIds.forEach { id -> child.findViewById<View>(id)?.isActivated = child == nearest }
        }
    }
}
