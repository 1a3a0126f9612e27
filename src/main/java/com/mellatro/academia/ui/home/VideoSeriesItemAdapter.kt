/*
 * Shows a list of video series in a RecyclerView, one row per series, and reports taps on a row
 * back to a caller. The init methods each replace every row with series tagged by a single row
 * type, then redraw the whole list. Every row type uses the same layout and ContentsViewHolder, so
 * the type only tags a row and does not change how it looks. The holder loads the thumbnail
 * through the ImageFacade that Kodein supplies from the given context.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.ui.home.data.HomeVideoSeriesRow
import com.mellatro.academia.ui.home.data.HomeVideoSeriesRow.RowType.EVENT_VIDEO
import com.mellatro.academia.ui.home.data.HomeVideoSeriesRow.RowType.FEATURED
import com.mellatro.academia.ui.home.data.HomeVideoSeriesRow.RowType.PERSONALIZED
import com.mellatro.academia.ui.home.data.HomeVideoSeriesRow.RowType.TRENDING
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_home_recommend_item.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class VideoSeriesItemAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    override val kodein by kodein(context)
    /**
     * Kodein resolves this delegated property lazily, so the facade is first looked up when a
     * holder loads a thumbnail.
     */
    private val imageFacade: ImageFacade by instance()

    /**
     * The adapter owns this list, and only clean and the init methods change it, each followed by
     * a full redraw.
     */
    private val rows: MutableList<HomeVideoSeriesRow> = mutableListOf()
    /**
     * While this is null, taps on rows do nothing.
     */
    private var seriesCallback: ((VideoSeries) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal that getItemViewType returns for the row's type. All four
        // branches build the same holder from the same layout.
        return when (HomeVideoSeriesRow.RowType.of(viewType)) {
            FEATURED ->
                ContentsViewHolder(parent.inflate(R.layout.row_home_recommend_item))
            TRENDING ->
                ContentsViewHolder(parent.inflate(R.layout.row_home_recommend_item))
            PERSONALIZED ->
                ContentsViewHolder(parent.inflate(R.layout.row_home_recommend_item))
            EVENT_VIDEO ->
                ContentsViewHolder(parent.inflate(R.layout.row_home_recommend_item))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        when (item.type) {
            // The cast holds because onCreateViewHolder returns a ContentsViewHolder for every row
            // type.
            FEATURED -> (holder as ContentsViewHolder).bind(item)
            TRENDING -> (holder as ContentsViewHolder).bind(item)
            PERSONALIZED -> (holder as ContentsViewHolder).bind(item)
            EVENT_VIDEO -> (holder as ContentsViewHolder).bind(item)
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int) = rows[position].type.ordinal

    /**
     * Bound rows read this field when tapped, not when bound, so a new callback also applies to
     * rows already on screen.
     */
    fun setOnClickSeriesCallback(callback: ((VideoSeries) -> Unit)?) {
        seriesCallback = callback
    }

    fun clean() {
        rows.clear()

        notifyDataSetChanged()
    }

    /**
     * The list's order is kept, so a list of three series becomes FEATURED rows 0 to 2. An empty
     * list leaves the adapter empty, just as clean does.
     */
    fun initFeatured(list: List<VideoSeries>) {
        rows.clear()

        list.forEach {
            rows.add(HomeVideoSeriesRow(FEATURED, it))
        }
        notifyDataSetChanged()
    }

    fun initTrending(list: List<VideoSeries>) {
        rows.clear()

        list.forEach {
            rows.add(HomeVideoSeriesRow(TRENDING, it))
        }
        notifyDataSetChanged()
    }

    fun initPersonalized(list: List<VideoSeries>) {
        rows.clear()

        list.forEach {
            rows.add(HomeVideoSeriesRow(PERSONALIZED, it))
        }
        notifyDataSetChanged()
    }

    fun initEventVideos(list: List<VideoSeries>) {
        rows.clear()

        list.forEach {
            rows.add(HomeVideoSeriesRow(EVENT_VIDEO, it))
        }
        notifyDataSetChanged()
    }

    inner class ContentsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: HomeVideoSeriesRow) {
            // A row with no series returns before it sets any view or click listener.
            val item = row.series ?: return
            thumbnail.load(imageFacade, item.thumbnailLarge, ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder))
            newBadge.visible(item.isNew)
            // Leading spaces leave room for the badge drawn over the title
            title.text = if (item.isNew) "\u3000\u3000 ${item.title}" else item.title
            speaker.text = item.allSpeakersStr
            // Each bind replaces the holder's listener, so a recycled view reports the series it
            // shows now.
            moocContainer.setOnNotTwiceClickListener {
                seriesCallback?.invoke(item)
            }
        }
    }
}
