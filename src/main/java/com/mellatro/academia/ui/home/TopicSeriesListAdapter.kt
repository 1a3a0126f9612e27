/*
 * Shows a list of video series in a RecyclerView, one row per series with title, publish date,
 * speaker and a thumbnail player. initList replaces all rows and redraws the list. Each row's view
 * type is its RowType ordinal, which onCreateViewHolder maps back through RowType.of to choose a
 * holder. Taps on the thumbnail or the row pass the series to the callback given to
 * setSeriesClickCallback.
 */
package com.mellatro.academia.ui.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.formatYmd
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.toSystemDefault
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.ui.home.data.TopicSeriesRow
import com.mellatro.academia.ui.home.data.TopicSeriesRow.RowType.CONTENTS
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_home_topic.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class TopicSeriesListAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    override val kodein by kodein(context)

    /**
     * Read only when a tap happens, so a callback set after rows are bound still receives taps;
     * while null, taps do nothing.
     */
    private var seriesClick: ((VideoSeries) -> Unit)? = null

    private val rows = mutableListOf<TopicSeriesRow>()

    fun setSeriesClickCallback(callback: (VideoSeries) -> Unit) {
        seriesClick = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // CONTENTS is the only row type handled, so every view type builds a
        // SerialVideosViewHolder.
        return when (TopicSeriesRow.RowType.of(viewType)) {
            CONTENTS -> SerialVideosViewHolder(parent.inflate(R.layout.row_home_topic))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(rows[position]) {
            when (type) {
                CONTENTS -> {
                    // The cast holds because CONTENTS rows always get a SerialVideosViewHolder
                    // from onCreateViewHolder.
                    holder as SerialVideosViewHolder
                    holder.bind(this)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    fun initList(series: List<VideoSeries>) {
        // Clearing first makes each call replace the rows rather than append; an empty list leaves
        // the adapter with zero items.
        rows.clear()
        series.forEach {
            rows.add(TopicSeriesRow(CONTENTS, it))
        }
        // The whole list is redrawn because no per-item change ranges are tracked.
        notifyDataSetChanged()
    }

    inner class SerialVideosViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: TopicSeriesRow) {
            val series = row.series

            videoTitle.text = series.title
            // A null publish date fills the template with an empty string.
            videoCreatedAt.text =
                containerView.context.getString(
                    R.string.video_series_published_at,
                    series.publishedAt?.toSystemDefault()?.formatYmd() ?: ""
                )

            // More than one speaker shows only the first through a template, and one speaker shows
            // the name alone; an empty speakers list shows no name.
            speaker.text = if (series.speakers.size > 1) {
                containerView.context.getString(R.string.video_series_first_speaker, series.speakers.first().displayName)
            } else {
                series.speakers.firstOrNull()?.displayName
            }

            // A series with no videos skips player setup.
            series.videos.firstOrNull()?.also {
                videoThumbnail.initPlayer(it, series.thumbnailLarge, series.thumbnailPlaying)
            }

            videoThumbnail.setOnNotTwiceClickListener {
                seriesClick?.invoke(series)
            }

            // The row container reports the same series as the thumbnail.
            parent_container.setOnNotTwiceClickListener {
                seriesClick?.invoke(series)
            }
        }
    }

}
