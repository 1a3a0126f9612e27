/*
 * Feeds a RecyclerView from one flat list of EventListRow entries: section titles, event rows for
 * reserved, scheduled and archived lists, an archive link, a loading row and an error row. Each
 * page reaches addEvents, which drops a trailing loading row, appends the new rows and, when a
 * next page id exists, adds a new loading row that carries it. Binding that loading row posts the
 * load-more callback, and the owner's fetch result comes back through addEvents, which continues
 * the cycle. The click callbacks are fields read when a click happens, so they may be set before
 * or after binding.
 */
package com.mellatro.academia.ui.eventlist

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.formatYmdWeekFull
import com.mellatro.academia.extension.formatYmdWeekJp
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.Event
import com.mellatro.academia.params.EventListParamType
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.eventlist.data.EventListRow
import com.mellatro.academia.usecase.ImageFacade
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_event_link.*
import kotlinx.android.synthetic.main.row_event_list_archive.*
import kotlinx.android.synthetic.main.row_event_list_columns.*
import kotlinx.android.synthetic.main.row_event_list_title.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class EventListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    /**
     * The Kodein container comes from the context, and imageFacade is resolved from it by
     * delegation when first read.
     */
    override val kodein: Kodein by kodein(context)
    private val rows: MutableList<EventListRow> = mutableListOf()
    private var loadMoreCallback: ((Int) -> Unit)? = null
    private var eventClick: ((Event, List<View>) -> Unit)? = null
    private var participantsClick: ((Event) -> Unit)? = null
    private var archiveLinkClick: (() -> Unit)? = null
    private val imageFacade: ImageFacade by instance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type arrives from getItemViewType as a RowType ordinal, and RowType.of turns it
        // back into the enum that picks the layout and holder.
        return when (EventListRow.RowType.of(viewType)) {
            EventListRow.RowType.ARCHIVE -> EventScheduleArchiveViewHolder(parent.inflate(R.layout.row_event_list_archive))
            EventListRow.RowType.ARCHIVE_LINK -> ArchiveLinkViewHolder(parent.inflate(R.layout.row_event_link))
            EventListRow.RowType.COLUMN -> EventContentsViewHolder(parent.inflate(R.layout.row_event_list_columns))
            EventListRow.RowType.LOADING -> LoadingViewHolder(parent.inflate(R.layout.row_more_loading))
            EventListRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
            EventListRow.RowType.TITLE -> TitleViewHolder(parent.inflate(R.layout.row_event_list_title))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            // Each cast relies on onCreateViewHolder having built the matching holder class for
            // the same row type.
            EventListRow.RowType.ARCHIVE -> (holder as EventScheduleArchiveViewHolder).bind(row)
            EventListRow.RowType.ARCHIVE_LINK -> (holder as ArchiveLinkViewHolder).bind()
            EventListRow.RowType.COLUMN -> (holder as EventContentsViewHolder).bind(row)
            EventListRow.RowType.LOADING -> (holder as LoadingViewHolder).bind(row)
            EventListRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
            EventListRow.RowType.TITLE -> (holder as TitleViewHolder).bind(position, row)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    fun setEventClickCallback(callback: (Event, List<View>) -> Unit) {
        eventClick = callback
    }

    fun setParticipantsClickCallback(callback: ((Event) -> Unit)) {
        participantsClick = callback
    }

    fun setArchiveLinkClickCallback(callback: () -> Unit) {
        archiveLinkClick = callback
    }

    fun setOnLoadMoreCallback(callback: (Int) -> Unit) {
        loadMoreCallback = callback
    }

    private fun addTitle(type: EventListParamType) {
        rows.add(EventListRow(EventListRow.RowType.TITLE, type))
    }

    /**
     * Rows are emptied without any adapter notification, so the caller has to tell the
     * RecyclerView about the change.
     */
    fun clear() {
        rows.clear()
    }

    fun size(): Int {
        return rows.size
    }

    /**
     * Example: rows are [TITLE, COLUMN, COLUMN, COLUMN, LOADING(next=2)], and the call is
     * SCHEDULED with two events, next=0 and needTitle false. The loading row is removed with
     * notifyItemRemoved(4), insertedStart becomes 4, two COLUMN rows and an ARCHIVE_LINK are
     * added, and notifyItemRangeInserted(4, 3) follows.
     */
    fun addEvents(type: EventListParamType, events: Paginatable<Event>?, needTitle: Boolean) {
        removeLoadingIfNeeded()

        // Taken after the loading row is removed, so the inserted range starts at the slot that
        // row held.
        val insertedStart = rows.size

        if (needTitle) {
            addTitle(type)
        }
        when (type) {
            EventListParamType.RESERVED,
            EventListParamType.SCHEDULED -> {
                events?.models?.forEach { event ->
                    rows.add(EventListRow(
                            type = EventListRow.RowType.COLUMN,
                            event = event))
                }
                // The archive link goes only after the last scheduled page, meaning next is null
                // or 0. A scheduled list that keeps paging shows the link once, at its end.
                if (type == EventListParamType.SCHEDULED) {
                    val nextId = events?.next ?: 0
                    if (nextId == 0) {
                        rows.add(EventListRow(type = EventListRow.RowType.ARCHIVE_LINK))
                    }
                }
            }
            EventListParamType.ARCHIVED -> {
                events?.models?.forEach { event ->
                    rows.add(EventListRow(
                            type = EventListRow.RowType.ARCHIVE,
                            event = event))
                }
            }
            else -> { /* no-op */ }
        }

        // Null events or a next of 0 means there are no more pages, so no loading row is added.
        val next = events?.next ?: 0
        if (next != 0) {
            rows.add(EventListRow(
                    type = EventListRow.RowType.LOADING,
                    next = next))
        }
        // The range covers everything this call appended: title, event rows, link and loading row.
        // The count is zero when nothing was added.
        notifyItemRangeInserted(insertedStart, rows.size - insertedStart)
    }

    fun showGenericError(message: String) {
        rows.add(EventListRow(
                type = EventListRow.RowType.GENERIC_ERROR,
                genericErrorMessage = message))
        // The error row is appended after any existing rows, and a full data-set change rebinds
        // every visible row.
        notifyDataSetChanged()
    }

    private fun removeLoadingIfNeeded() {
        if (rows.lastOrNull()?.type == EventListRow.RowType.LOADING) {
            rows.removeAt(rows.size - 1)
            // After the removal, rows.size equals the removed row's former index.
            notifyItemRemoved(rows.size)
        }
    }

    inner class LoadingViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventListRow) {
            // Posting moves the callback out of the bind pass, so the owner can call addEvents and
            // change the adapter once binding has finished.
            Handler().post {
                // A loading row without a real page id asks for nothing.
                if (row.next != 0) {
                    loadMoreCallback?.invoke(row.next)
                }
            }
        }
    }

    private inner class TitleViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(position: Int, row: EventListRow) {
            val title = when (row.value) {
                EventListParamType.RESERVED -> context.getString(R.string.reservedEventTitle)
                EventListParamType.SCHEDULED -> context.getString(R.string.scheduledEventTitle)
                else -> context.getString(R.string.archivedEventTitle)
            }

            // The divider is hidden only when the title sits at position 0, the top of the list.
            titleDivider.visible(position != 0, true)
            eventListTitle.text = title
        }
    }

    inner class EventContentsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventListRow) {
            title.text = row.event?.title
            thumbnail.load(imageFacade, row.event?.coverImageUrl,
                    ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder))
            speaker.text = row.event?.speakerStr
            startDate.text = row.event?.startDate?.formatYmdWeekFull()
            // Each bind replaces the listener, which captures this row, so a recycled holder
            // reports the event it currently shows. The list of shared views is always empty.
            columnsContainer.setOnNotTwiceClickListener {
                row.event?.let { event ->
                    eventClick?.invoke(event, emptyList())
                }
            }

            // No label is set when the row has no event, and a missing label name becomes an empty
            // label.
            row.event?.let { event ->
                eventLabel.setLabel(event.labelName ?: "")
            }

            // A missing event or participant list shows no participant icons.
            eventListParticipantIconsBase.setUsers(imageFacade, row.event?.participants ?: listOf())
        }
    }

    inner class EventScheduleArchiveViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventListRow) {
            archiveTitle.text = row.event?.title
            archiveThumbnail.load(imageFacade, row.event?.coverImageUrl,
                    ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder))
            archiveSpeaker.text = row.event?.speakerStr
            // Archive rows use the Jp date format, while column rows use the full format.
            archiveStartDate.text = row.event?.startDate?.formatYmdWeekJp()
            archiveContainer.setOnNotTwiceClickListener {
                row.event?.let { event ->
                    eventClick?.invoke(event, emptyList())
                }
            }
        }
    }

    inner class ArchiveLinkViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
            // The link row carries no data, and its click only forwards to the owner's callback,
            // when one is set.
            archiveLinkTitle.setOnNotTwiceClickListener {
                archiveLinkClick?.invoke()
            }
        }
    }
}
