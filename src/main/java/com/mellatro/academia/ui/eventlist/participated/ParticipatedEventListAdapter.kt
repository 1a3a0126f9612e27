/*
 * Shows a paged list of events in a RecyclerView, built up one batch at a time through addEvents.
 * Each batch first drops the trailing loading row. It may add a title row, then adds one row per
 * event, then a loading row if another page exists. Binding that loading row passes its page
 * number to the load-more callback, and the caller is expected to answer with the next addEvents
 * call. Taps on event rows go to the event-click callback.
 */
package com.mellatro.academia.ui.eventlist.participated

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.formatYmdWeekJp
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.eventlist.participated.data.ParticipatedEventListRow
import com.mellatro.academia.ui.eventlist.participated.data.ParticipatedEventListRow.RowType
import com.mellatro.academia.usecase.ImageFacade
import kotlinx.android.extensions.LayoutContainer
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class ParticipatedEventListAdapter(
        private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    override val kodein: Kodein by kodein(context)

    private val rows = mutableListOf<ParticipatedEventListRow>()

    private val imageFacade: ImageFacade by instance()

    private var eventClick: ((Event, List<View>) -> Unit)? = null

    private var loadMoreCallback: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is the RowType ordinal returned by getItemViewType, so RowType.of has to
        // map ordinals back to the same constants.
        return when (ParticipatedEventListRow.RowType.of(viewType)) {
            RowType.TITLE -> TitleViewHolder(parent.inflate(R.layout.row_event_list_title))
            RowType.COLUMN -> EventScheduleArchiveViewHolder(parent.inflate(R.layout.row_event_list_archive))
            RowType.LOADING -> LoadingViewHolder(parent.inflate(R.layout.row_more_loading))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            // These casts hold only because onCreateViewHolder built the holder from the same row
            // type that getItemViewType reported for this position.
            RowType.TITLE -> (holder as TitleViewHolder).bind(row)
            RowType.COLUMN -> (holder as EventScheduleArchiveViewHolder).bind(row)
            RowType.LOADING -> (holder as LoadingViewHolder).bind(row)
        }
    }

    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun getItemCount(): Int = rows.size

    fun setEventClickCallback(callback: (Event, List<View>) -> Unit) {
        eventClick = callback
    }

    fun setOnLoadMoreCallback(callback: (Int) -> Unit) {
        loadMoreCallback = callback
    }

    private fun addTitle(user: User?) {
        rows.add(ParticipatedEventListRow(
                type = RowType.TITLE,
                title = context.getString(R.string.participatedEventListTitle, user?.displayName ?: "")
        ))
    }

    /**
     * Example: with 5 rows ending in a loading row, the loading row is removed and offset becomes
     * 4. Adding 3 events plus a new loading row gives 8 rows, so RecyclerView is told that 4 rows
     * were inserted at position 4.
     */
    fun addEvents(user: User?, events: Paginatable<Event>?, needTitle: Boolean) {
        removeLoadingIfNeeded()
        val offset = rows.size
        if (needTitle) {
            addTitle(user)
        }
        events?.models?.forEach { event -> rows.add(ParticipatedEventListRow(RowType.COLUMN, event = event)) }
        // A null batch or a next of 0 means there is no further page, so the list ends without a
        // loading row and no more loads are triggered.
        if (events?.next ?: 0 != 0) {
            rows.add(ParticipatedEventListRow(RowType.LOADING, next = events?.next ?: 0))
        }
        notifyItemRangeInserted(offset, rows.size - offset)
    }

    private fun removeLoadingIfNeeded() {
        if (rows.lastOrNull()?.type == RowType.LOADING) {
            rows.removeAt(rows.size - 1)
            // After removeAt, rows.size is the index the removed row had.
            notifyItemRemoved(rows.size)
        }
    }

    private inner class TitleViewHolder(
            override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: ParticipatedEventListRow) {
            val title: TextView = containerView.findViewById(R.id.eventListTitle)
            title.text = row.title
        }
    }

    inner class EventScheduleArchiveViewHolder(
            override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: ParticipatedEventListRow) {
            val title: TextView = containerView.findViewById(R.id.archiveTitle)
            title.text = row.event?.title
            val picture: ImageView = containerView.findViewById(R.id.archiveThumbnail)
            picture.load(imageFacade, row.event?.coverImageUrl)
            val speaker: TextView = containerView.findViewById(R.id.archiveSpeaker)
            speaker.text = row.event?.speakerStr
            val startDate: TextView = containerView.findViewById(R.id.archiveStartDate)
            startDate.text = row.event?.startDate?.formatYmdWeekJp()
            val container: ConstraintLayout = containerView.findViewById(R.id.archiveContainer)
            // The shared-view list passed to the callback is always empty here.
            container.setOnNotTwiceClickListener { row.event?.let { event -> eventClick?.invoke(event, listOf()) } }
        }
    }

    inner class LoadingViewHolder(
            override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: ParticipatedEventListRow) {
            // Posting defers the load request until after the current bind, so a callback that
            // calls addEvents does not change the adapter while RecyclerView is still laying out.
            Handler().post {
                if (row.next != 0) {
                    loadMoreCallback?.invoke(row.next)
                }
            }
        }
    }
}
