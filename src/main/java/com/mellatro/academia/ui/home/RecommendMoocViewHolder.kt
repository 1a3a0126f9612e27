/*
 * Fills a home-screen section that holds a horizontal list of recommended video series and a
 * read-more button. On the first bind, the nested RecyclerView gets its layout manager, divider, a
 * RecommendMoocItemAdapter and the movie callback. Every later bind only hands the row's series to
 * that same adapter. The read-more view reports HomeReadMoreType.RECOMMENDED_MOOC to the given
 * callback.
 */
package com.mellatro.academia.ui.home

import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.mellatro.academia.R
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.params.HomeReadMoreType
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.home.data.HomeRow

import kotlinx.android.extensions.LayoutContainer

class RecommendMoocViewHolder(override val containerView: View)
    : RecyclerView.ViewHolder(containerView),
    LayoutContainer {

    fun bind(
        row: HomeRow,
        movieCallback: ((Long) -> Unit)? = null,
        moreCallback: ((HomeReadMoreType) -> Unit)?
    ) {
        initList(row, movieCallback, moreCallback)
    }

    private fun initList(
        row: HomeRow,
        movieCallback: ((Long) -> Unit)?,
        moreCallback: ((HomeReadMoreType) -> Unit)?
    ) {
        val list = containerView.findViewById<RecyclerView>(R.id.list)
        // A null adapter marks a list that has not been set up, so setup runs once per view even
        // when the holder is rebound for another row.
        list.let { recyclerView ->
            if (recyclerView.adapter == null) {
                recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
                recyclerView.layoutManager =
                    NoInitScrollLinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
                val adapter = RecommendMoocItemAdapter(recyclerView.context)
                val horizontalDecoration = DividerItemDecoration(
                    recyclerView.context,
                    DividerItemDecoration.HORIZONTAL
                )
                // If the drawable cannot be loaded, the decoration keeps its default divider.
                ContextCompat.getDrawable(recyclerView.context, R.drawable.home_horizontal_item_divider)?.let {
                    horizontalDecoration.setDrawable(it)
                }
                recyclerView.addItemDecoration(horizontalDecoration)
                // The lambda captures this bind's movieCallback; because setup is skipped on later
                // binds, their movieCallback values never reach the adapter.
                adapter.setOnClickMovieCallback { movieId ->
                    movieCallback?.invoke(movieId)
                }
                // From here on, the cast below relies on the list's adapter being the one created
                // in this block.
                recyclerView.adapter = adapter
            }

            (recyclerView.adapter as RecommendMoocItemAdapter).initRecommends(row.moocSeries)

            // Snaps flings so an item lines up with the start edge. A second snap helper on the
            // same list throws, so only the first bind attaches one.
            if (list.onFlingListener == null) GravitySnapHelper(Gravity.START)
                .attachToRecyclerView(list)

            // The label and click listener are set on every bind, so a click uses the moreCallback
            // from the most recent bind.
            containerView.findViewById<TextView>(R.id.readMoreText).text =
                containerView.context.getString(R.string.home_recommend_mooc_more)
            containerView.findViewById<View>(R.id.readMore)
                .setOnNotTwiceClickListener { moreCallback?.invoke(HomeReadMoreType.RECOMMENDED_MOOC) }
        }
    }
}
