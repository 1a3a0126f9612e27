/*
 * Binds one home-screen row to a horizontal strip of video series with a category title and a
 * read-more control. bind forwards to initList, which configures the RecyclerView only on the
 * first bind of this holder: a horizontal layout manager, a divider and a VideoSeriesItemAdapter.
 * After that, it attaches a start-gravity snap helper if none is set. It then checks the row's
 * series groups in a fixed order to pick the title, the adapter contents and the read-more action.
 * Selections reach the caller through the callbacks passed to bind.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.mellatro.academia.R
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.HomeReadMoreType
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.home.data.HomeRow
import kotlinx.android.extensions.LayoutContainer

/**
 * The constructor context supplies the titles and the adapter, and containerView is the inflated
 * row layout.
 */
class VideoSeriesViewHolder(private val context: Context, override val containerView: View) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {
    /**
     * Each of these views is looked up with findViewById on every access, so none is cached in a
     * field.
     */
    private val list: RecyclerView
        get() = containerView.findViewById(R.id.list)
    private val readMoreText: TextView
        get() = containerView.findViewById(R.id.readMoreText)
    private val categoryTitle: TextView
        get() = containerView.findViewById(R.id.categoryTitle)
    private val readMore: View
        get() = containerView.findViewById(R.id.readMore)

    fun bind(
        row: HomeRow,
        videoSeriesCallback: ((VideoSeries) -> Unit)? = null,
        moreCallback: ((HomeReadMoreType) -> Unit)?,
        featuredMoreCallback: ((Long) -> Unit)? = null
    ) {
        initList(row, videoSeriesCallback, moreCallback, featuredMoreCallback)
    }

    /**
     * Runs on every bind, including rebinds of a recycled holder. The setup block runs only while
     * adapter is null, so the divider is added once and does not stack. The adapter's series click
     * handler keeps the videoSeriesCallback from the first bind, even if later binds pass a
     * different one.
     */
    private fun initList(
        row: HomeRow,
        videoSeriesCallback: ((VideoSeries) -> Unit)?,
        moreCallback: ((HomeReadMoreType) -> Unit)?,
        featuredMoreCallback: ((Long) -> Unit)?
    ) = with(list) {
        if (adapter == null) {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager =
                NoInitScrollLinearLayoutManager(
                    context,
                    RecyclerView.HORIZONTAL,
                    false
                )
            addItemDecoration(
                DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL).apply {
                    // If the drawable lookup returns null, the decoration keeps its default
                    // divider drawable.
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.home_horizontal_item_divider
                    )?.let {
                        setDrawable(it)
                    }
                })
            adapter = VideoSeriesItemAdapter(context).apply {
                setOnClickSeriesCallback { item ->
                    videoSeriesCallback?.invoke(item)
                }
            }
        }

        val snapHelper = GravitySnapHelper(Gravity.START)
        // A second snap helper on the same list throws, so only the first bind attaches one.
        if (onFlingListener == null) snapHelper.attachToRecyclerView(list)

        readMoreText.text = containerView.context.getString(R.string.home_mooc_read_more_title)
        // The first non-empty group wins. For example, a row holding both trending and event
        // series shows only the trending series.
        when {
            row.personalizedSeries.isNotEmpty() -> {
                categoryTitle.text = this@VideoSeriesViewHolder.context.getText(R.string.home_personalized_title)
                (list.adapter as VideoSeriesItemAdapter)
                    .initPersonalized(row.personalizedSeries)
                // The read-more listener is set again on each bind, so it matches the group chosen
                // for the current row.
                readMore.setOnNotTwiceClickListener {
                    moreCallback?.invoke(HomeReadMoreType.PERSONALIZED)
                }
            }
            row.trendingSeries.isNotEmpty() -> {
                categoryTitle.text = this@VideoSeriesViewHolder.context.getText(R.string.home_trending_title)
                (list.adapter as VideoSeriesItemAdapter)
                    .initTrending(row.trendingSeries)
                readMore.setOnNotTwiceClickListener {
                    moreCallback?.invoke(HomeReadMoreType.TRENDING)
                }
            }
            row.featuredCategories.isNotEmpty() -> {
                // Only the first featured category is shown, and its id is what
                // featuredMoreCallback receives.
                val category = row.featuredCategories.first()
                categoryTitle.text = this@VideoSeriesViewHolder.context.getString(
                    R.string.home_featured_title,
                    category.title
                )
                (list.adapter as VideoSeriesItemAdapter)
                    .initFeatured(category.videoSeries)
                readMore.setOnNotTwiceClickListener {
                    featuredMoreCallback?.invoke(category.id)
                }
            }
            // Event series are loaded through initTrending, like the trending group.
            row.eventSeries.isNotEmpty() -> {
                categoryTitle.text = this@VideoSeriesViewHolder.context.getText(R.string.professor_event_mooc_archive_row_title)
                (list.adapter as VideoSeriesItemAdapter)
                    .initTrending(row.eventSeries)
                readMore.setOnNotTwiceClickListener {
                    moreCallback?.invoke(HomeReadMoreType.EVENT_VIDEO)
                }
            }
            else -> {
                (list.adapter as VideoSeriesItemAdapter).clean()
            }
        }
    }
}
