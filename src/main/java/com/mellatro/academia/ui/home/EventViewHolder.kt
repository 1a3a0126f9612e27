/*
 * Binds the home-screen event section. Both read-more controls report HomeReadMoreType.EVENT. A
 * nested horizontal list is set up once per holder with its layout manager, divider,
 * EventItemAdapter and a start-gravity snap helper. It is then refilled with the row's events on
 * every bind.
 */
package com.mellatro.academia.ui.home

import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.mellatro.academia.R
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.Event
import com.mellatro.academia.params.HomeReadMoreType
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.home.data.HomeRow
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_home_event.*

class EventViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {

    fun bind(row: HomeRow, eventCallback: ((Event) -> Unit)? = null, moreCallback: ((HomeReadMoreType) -> Unit)?) {
        initList(row, eventCallback, moreCallback)
    }

    private fun initList(row: HomeRow, eventCallback: ((Event) -> Unit)? = null, moreCallback: ((HomeReadMoreType) -> Unit)?) {
        readMore.setOnNotTwiceClickListener {
            moreCallback?.invoke(HomeReadMoreType.EVENT)
        }
        readMoreEventButton.setOnNotTwiceClickListener {
            moreCallback?.invoke(HomeReadMoreType.EVENT)
        }
        list.apply {
            // The adapter check limits setup to the first bind. A recycled holder keeps its
            // adapter, decoration and callback, so no second divider is stacked on the list.
            if (adapter == null) {
                overScrollMode = View.OVER_SCROLL_NEVER
                layoutManager = NoInitScrollLinearLayoutManager(this.context, RecyclerView.HORIZONTAL, false)
                val eventAdapter = EventItemAdapter(this.context)

                val dividerItemDecoration = DividerItemDecoration(this.context, DividerItemDecoration.HORIZONTAL)
                val drawable = ContextCompat.getDrawable(
                        context,
                        R.drawable.home_horizontal_item_divider
                )
                // If the drawable can't be loaded, the decoration keeps its default divider.
                drawable?.let {
                    dividerItemDecoration.setDrawable(it)
                }
                addItemDecoration(dividerItemDecoration)

                // This closure captures the eventCallback from the first bind only. Later binds
                // skip setup, so callbacks they pass never reach the adapter.
                eventAdapter.setEventCallback {
                    eventCallback?.invoke(it)
                }

                adapter = eventAdapter
            }
            (adapter as EventItemAdapter).initEvents(row.events)
            // A second snap helper on the same list throws, so only the first bind attaches one.
            if (onFlingListener == null) GravitySnapHelper(Gravity.START).attachToRecyclerView(list)
        }
    }
}
