/*
 * Shows a list of video series in a RecyclerView, one row per series with a thumbnail, a title and
 * speakers, and reports taps through a callback. initSeries replaces the whole backing list and
 * redraws everything. Each row's view type is the ordinal of its row type, and onCreateViewHolder
 * maps that back to choose the layout. Images load through an ImageFacade taken from the Kodein
 * container of the context given to the constructor. If no callback has been set, taps do nothing.
 */
package com.mellatro.academia.ui.professor

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.ui.professor.data.EventMoocRow
import com.mellatro.academia.usecase.ImageFacade
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_professor_event_mooc_item.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class ProfessorEventMoocAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    KodeinAware {

    /**
     * Kodein container resolved from the constructor's context; imageFacade below is resolved from
     * it on first use.
     */
    override val kodein by kodein(context)

    private val imageFacade: ImageFacade by instance()

    private val rows: MutableList<EventMoocRow> = mutableListOf()

    /**
     * Stays null until setOnClickEventMovieCallback is called, and the safe call in bind skips
     * taps while it is null.
     */
    private var eventMovieCallback: ((VideoSeries) -> Unit)? = null
    fun setOnClickEventMovieCallback(callback: (VideoSeries) -> Unit) {
        eventMovieCallback = callback
    }

    /**
     * Wraps each series as a CONTENTS row in input order; an empty list leaves the view empty.
     */
    fun initSeries(series: List<VideoSeries>) {
        rows.clear()
        series.forEach { rows.add(EventMoocRow(type = EventMoocRow.RowType.CONTENTS, series = it)) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so it is a RowType ordinal that RowType.of maps
        // back.
        return when (EventMoocRow.RowType.of(viewType)) {
            EventMoocRow.RowType.CONTENTS -> ContentsViewHolder(
                parent.inflate(
                    R.layout.row_professor_event_mooc_item
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        return when (item.type) {
            EventMoocRow.RowType.CONTENTS -> {
                (holder as ContentsViewHolder).bind(item)
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int {
        // For example, the first RowType entry gives 0, which onCreateViewHolder turns back into
        // that entry.
        return rows[position].type.ordinal
    }

    inner class ContentsViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind(row: EventMoocRow) {
            val series = row.series
            // The thumbnail, title, speaker and container views are looked up in the row layout
            // through LayoutContainer.
            thumbnail.load(imageFacade, series.thumbnailLarge)
            title.text = series.title
            speaker.text = series.allSpeakersStr
            // The listener is set again on each bind, so a recycled holder reports the series it
            // now shows.
            container.setOnNotTwiceClickListener {
                eventMovieCallback?.invoke(series)
            }
        }
    }
}
