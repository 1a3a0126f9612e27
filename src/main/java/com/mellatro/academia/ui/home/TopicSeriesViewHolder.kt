/*
 * Shows a home row's topic series as a horizontal list that snaps one page at a time. The holder
 * gets its bus, device info and image facade from the Kodein container of the view's context. bind
 * hands off to initList, which builds the adapter once, refills it on every bind, links the page
 * indicator and replaces the scroll listener. When a scroll brings a different series into view,
 * the background is redrawn as a blur of that series' small thumbnail, and the id of its first
 * video is sent on the bus.
 */
package com.mellatro.academia.ui.home

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.extension.loadBlur
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.home.data.HomeRow
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ThumbnailVideoEvent

import kotlin.collections.emptyList
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_topic_series.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class TopicSeriesViewHolder(override val containerView: View) :
    RecyclerView.ViewHolder(containerView), LayoutContainer,
    KodeinAware {

    companion object {
        /**
         * Means no scroll callback has run since the last bind, so the first callback only records
         * a position.
         */
        private const val INVALID_POS = -1
    }

    override val kodein by kodein(containerView.context)
    private val bus: RxBus by instance()
    private val device: DeviceInfo by instance()

    fun bind(row: HomeRow, seriesCallback: ((VideoSeries) -> Unit)? = null) {
        initList(row, seriesCallback)
    }

    private val imageFacade by instance<ImageFacade>()
    /**
     * Keeps the listener added by the latest bind so that the next bind can remove it.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null

    private fun initList(row: HomeRow, seriesCallback: ((VideoSeries) -> Unit)? = null) {
        val videosList = articles_list
        with(videosList) {
            // A rebind reuses the layout manager attached by the first bind.
            val layoutManager = (this.layoutManager as? LinearLayoutManager)
                ?: NoInitScrollLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // The adapter stays attached after the first bind, so this setup runs once for each
            // holder.
            if (adapter == null) {
                overScrollMode = View.OVER_SCROLL_NEVER
                this.layoutManager = layoutManager
                val topicSeriesAdapter = TopicSeriesListAdapter(context)
                initialize(layoutManager, topicSeriesAdapter)
                articles_list.setViewsToChangeColor(emptyList())
                articles_list.smoothScrollToPosition(0)
                // This stays inside the guard because attaching a second PagerSnapHelper to the
                // same list would throw, since a fling listener is already set.
                PagerSnapHelper().attachToRecyclerView(articles_list)

                topicSeriesAdapter.setSeriesClickCallback { item ->
                    seriesCallback?.invoke(item)
                }
                adapter = topicSeriesAdapter
            }

            (articles_list.adapter as TopicSeriesListAdapter).initList(row.topicSeries)

            // The indicator shares the list's layout manager, so both read the same positions.
            page_control_view.setRecyclerView(articles_list, layoutManager)

            // Updates the blurred background and announces the first video whenever the visible series changes
            var lastPosition = INVALID_POS
            // The listener of an earlier bind is replaced, not stacked.
            scrollListener?.let { videosList.removeOnScrollListener(it) }
            scrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    with(layoutManager) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Scrolling from page 0 to page 1 makes this 1 as soon as page 1 comes
                        // into view, before the snap settles. On an empty list it is -1, and
                        // getOrNull then returns null.
                        val currentVisibleItemPostion = findLastVisibleItemPosition()
                        // Skipping the first callback after a bind means the initial layout does
                        // not reload the background or post an event.
                        if (currentVisibleItemPostion != lastPosition && lastPosition != INVALID_POS) {
                            row.topicSeries.getOrNull(currentVisibleItemPostion)?.let {
                                thumbnailBg.loadBlur(imageFacade, it.thumbnailSmall, 30.toPixel(device))
                                it.videos.firstOrNull()?.let {
                                    bus.send(ThumbnailVideoEvent(it.id))
                                }
                            }
                        }
                        // This is updated on every callback, so each change of position triggers
                        // only one reload.
                        lastPosition = currentVisibleItemPostion
                    }
                }
            }.also { videosList.addOnScrollListener(it) }
        }
    }
}
