/*
 * Shows one home-screen row as a horizontal list with a title and a read-more link. bind hands off
 * to initList, which sets up the nested RecyclerView (layout manager, divider, adapter and its
 * click wiring) only when the list has no adapter yet, so a recycled holder keeps that setup.
 * Every bind then picks one section for the row, fills the adapter with it and points read-more at
 * the matching HomeReadMoreType. The adapter's click lambdas capture the callbacks given on the
 * first bind, and later binds reuse them.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.mellatro.academia.R
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.DownloadVideoSeries
import com.mellatro.academia.model.Video
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.HomeReadMoreType
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.home.data.HomeRow
import kotlinx.android.extensions.LayoutContainer

class MoocListViewHolder(
    private val context: Context,
    override val containerView: View
) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    /**
     * Entry point for each bind. All callbacks are nullable, and a null one makes the matching
     * click do nothing.
     */
    fun bind(
        row: HomeRow,
        moocCallback: ((videoSeriesId: Long) -> Unit)?,
        disableMoocCallback: ((disabledSeries: DownloadVideoSeries) -> Unit)?,
        moreCallback: ((type: HomeReadMoreType) -> Unit)?,
        viewingCallback: ((videoSeries: VideoSeries, video: Video) -> Unit)?
    ) {
        initList(row,
            moocCallback,
            disableMoocCallback,
            moreCallback,
            viewingCallback)
    }

    private fun initList(
        row: HomeRow,
        callback: ((videoSeriesId: Long) -> Unit)?,
        disableCallback: ((disabledSeries: DownloadVideoSeries) -> Unit)?,
        moreCallback: ((type: HomeReadMoreType) -> Unit)?,
        viewingCallback: ((videoSeries: VideoSeries, video: Video) -> Unit)?
    ) {
        val listRecyclerView = containerView.findViewById<RecyclerView>(R.id.list)
        // A null adapter marks a list that was never set up. Repeating this block would stack
        // another divider decoration on every rebind.
        if (listRecyclerView.adapter == null) {
            listRecyclerView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            listRecyclerView.layoutManager = NoInitScrollLinearLayoutManager(listRecyclerView.context, RecyclerView.HORIZONTAL, false)
            val adapter = MoocItemApter(listRecyclerView.context)
            val decoration = DividerItemDecoration(listRecyclerView.context, LinearLayout.HORIZONTAL)
            // If the drawable resolves to null, the decoration keeps its default divider.
            ContextCompat.getDrawable(listRecyclerView.context, R.drawable.home_horizontal_item_divider)?.let {
                decoration.setDrawable(it)
            }
            listRecyclerView.addItemDecoration(decoration)
            // The adapter gets wrappers around the callbacks rather than the callbacks themselves,
            // so a null callback can be passed through without a null check inside the adapter.
            adapter.setOnClickContentsCallback { id -> callback?.invoke(id) }
            adapter.setOnClickDisableContentsCallback { disabled -> disableCallback?.invoke(disabled) }
            adapter.setOnClickViewingCallback { series, video -> viewingCallback?.invoke(series, video)}
            listRecyclerView.adapter = adapter
        }

        val gravitySnapHelper = GravitySnapHelper(Gravity.START)
        // A second snap helper on the same list throws, so only the first bind attaches one.
        if (listRecyclerView.onFlingListener == null) gravitySnapHelper.attachToRecyclerView(listRecyclerView)
        // The read-more label is the same for every section; only the title and the read-more
        // target vary.
        containerView.findViewById<TextView>(R.id.readMoreText).text = containerView.context.getString(R.string.home_mooc_read_more_title)

        // The sections are tried in order: favorites, then viewingSeries, then downloadSeries. A
        // row holding 3 favorites and 5 viewing series shows only the favorites, with read-more
        // set to MYLIST.
        if (row.favorites.isNotEmpty()) {
            containerView.findViewById<TextView>(R.id.categoryTitle).text = context.getText(R.string.home_mylist_title)
            (containerView.findViewById<RecyclerView>(R.id.list).adapter as MoocItemApter).initMyList(row.favorites)
            // The read-more listener is set on every bind, so a recycled holder opens the section
            // it currently shows.
            containerView.findViewById<View>(R.id.readMore).setOnNotTwiceClickListener {
                moreCallback?.invoke(HomeReadMoreType.MYLIST)
            }
        } else if (row.viewingSeries.isNotEmpty()) {
            containerView.findViewById<TextView>(R.id.categoryTitle).text = context.getText(R.string.home_viewing_title)
            (containerView.findViewById<RecyclerView>(R.id.list).adapter as MoocItemApter).initViewing(row.viewingSeries)
            containerView.findViewById<View>(R.id.readMore).setOnNotTwiceClickListener {
                moreCallback?.invoke(HomeReadMoreType.VIEWING)
            }
        } else if (row.downloadSeries.isNotEmpty()) {
            containerView.findViewById<TextView>(R.id.categoryTitle).text = context.getText(R.string.home_download_series_title)
            (containerView.findViewById<RecyclerView>(R.id.list).adapter as MoocItemApter).initDownloads(row.downloadSeries)
            containerView.findViewById<View>(R.id.readMore).setOnNotTwiceClickListener {
                moreCallback?.invoke(HomeReadMoreType.DOWNLOAD_SERIES)
            }
        } else {
            (containerView.findViewById<RecyclerView>(R.id.list).adapter as MoocItemApter).clean()
        }
    }
}
