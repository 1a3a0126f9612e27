/*
 * Shows a list of video series in a RecyclerView, one row per series with its thumbnail, title and
 * speakers, and passes a tapped series to a registered callback. initSeries rebuilds the row list
 * and redraws it. getItemViewType hands out the row type's ordinal, and onCreateViewHolder turns
 * that number back into a row type to pick the layout. Every row is built from the single CONTENTS
 * type, so all rows share one layout.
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
import com.mellatro.academia.ui.professor.data.MoocRow
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_professor_mooc_list_item.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class ProfessorMoocAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    /**
     * Dependencies come from the container reached through the context passed in; imageFacade is
     * resolved from it by delegation.
     */
    override val kodein by kodein(context)

    private val imageFacade: ImageFacade by instance()

    /**
     * Stays null until setOnClickSeriesCallback is called, and taps on a row do nothing while it
     * is null.
     */
    private var seriesCallback: ((VideoSeries) -> Unit)? = null

    private val rows = mutableListOf<MoocRow>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (MoocRow.RowType.of(viewType)) {
            MoocRow.RowType.CONTENTS -> ContentsViewHolder(
                parent.inflate(
                    R.layout.row_professor_mooc_list_item
                )
            )
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = rows[position]

        when (data.type) {
            // The cast holds because this holder was created for the same row type in
            // onCreateViewHolder.
            MoocRow.RowType.CONTENTS -> (holder as ContentsViewHolder).bind(data)
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    fun setOnClickSeriesCallback(callback: (VideoSeries) -> Unit) {
        seriesCallback = callback
    }

    /**
     * Replaces the rows held, so a rebind does not duplicate them.
     */
    fun initSeries(series: List<VideoSeries>) {
        rows.clear()
        series.forEach {
            rows.add(MoocRow(type = MoocRow.RowType.CONTENTS, series = it))
        }
        // The whole list is redrawn because the row count can change by any amount.
        notifyDataSetChanged()
    }

    inner class ContentsViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(data: MoocRow) {
            val series = data.series
            thumbnail.load(imageFacade, series.thumbnailLarge)
            title.text = series.title
            speaker.text = series.allSpeakersStr
            // Set again on each bind, replacing the listener for the series this holder showed
            // before; seriesCallback is read at tap time, so a callback set after binding still
            // applies.
            moocContainer.setOnNotTwiceClickListener {
                seriesCallback?.invoke(series)
            }
        }
    }
}
