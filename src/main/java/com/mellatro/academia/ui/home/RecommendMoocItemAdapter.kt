/*
 * Shows recommended video series as a horizontal set of cards. initRecommends replaces the whole
 * list, wrapping each series in a CONTENTS row, and makes the RecyclerView redraw everything.
 * getItemViewType sends a row type's ordinal, and onCreateViewHolder turns it back into a type to
 * pick a layout. The holder fills in thumbnail, badge, title and speakers. On click it passes the
 * series id to whatever callback was last set through setOnClickMovieCallback.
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
import com.mellatro.academia.ui.home.data.HomeRecommendMoocRow
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_home_recommend_item.*

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class RecommendMoocItemAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    override val kodein: Kodein by kodein(context)
    /**
     * Resolved through the Kodein container of the context given to the constructor, and only when
     * first used during a bind.
     */
    private val imageFacade by instance<ImageFacade>()

    private val rows = mutableListOf<HomeRecommendMoocRow>()

    /**
     * Null until a caller sets one; until then, card clicks do nothing.
     */
    private var movieCallback: ((id: Long) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is the ordinal from getItemViewType, so RowType.of must map that number
        // back to the same constant.
        return when (HomeRecommendMoocRow.RowType.of(viewType)) {
            HomeRecommendMoocRow.RowType.CONTENTS -> {
                ContentsViewHolder(parent.inflate(R.layout.row_home_recommend_item))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            HomeRecommendMoocRow.RowType.CONTENTS -> (holder as ContentsViewHolder).bind(row)
        }
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    fun setOnClickMovieCallback(callback: ((id: Long) -> Unit)?) {
        movieCallback = callback
    }

    /**
     * Clears first, so an empty list leaves no cards; the order of the input list is kept.
     */
    fun initRecommends(list: List<VideoSeries>) {
        rows.clear()
        list.forEach {
            rows.add(HomeRecommendMoocRow(HomeRecommendMoocRow.RowType.CONTENTS, it))
        }
        notifyDataSetChanged()
    }

    inner class ContentsViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: HomeRecommendMoocRow) {
            // A row whose series is null sets no views and no click listener.
            row.series?.let { series ->
                thumbnail.load(
                    imageFacade,
                    series.thumbnailLarge,
                    ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder)
                )
                newBadge.visible(series.isNew)
                // Leading ideographic spaces leave room for the "new" badge drawn over the title
                title.text = if (series.isNew) "　　 ${series.title}" else series.title
                speaker.text = series.allSpeakersStr
                // Set again on every bind so that a recycled card reports the id of the series it
                // now shows.
                moocContainer.setOnNotTwiceClickListener {
                    movieCallback?.invoke(series.id)
                }
            }
        }

    }

}
