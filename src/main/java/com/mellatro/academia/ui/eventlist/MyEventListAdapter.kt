/*
 * Shows a user's events as a RecyclerView list: reserved events appear as COLUMN rows and
 * participated events as ARCHIVE rows, each group headed by a TITLE row, with an optional
 * GENERIC_ERROR row. All rows sit in one ArrayList whose order is the display order.
 * getItemViewType passes each row's type ordinal, onCreateViewHolder turns it back into a holder
 * class, and onBindViewHolder casts to that same class. clear empties the list without notifying,
 * so the next addEvents or showGenericError call is what refreshes the view.
 */
package com.mellatro.academia.ui.eventlist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.formatYmdWeekFull
import com.mellatro.academia.extension.formatYmdWeekJp
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isNotNullEmpty
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.visible
import com.mellatro.academia.model.Event
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.eventlist.data.MyEventListRow
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * The Kodein container comes from the given context and supplies imageFacade when it is first
 * used.
 */
class MyEventListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    override val kodein by kodein(context)

    /**
     * The adapter position indexes this list directly, so the number of rows is also the item
     * count.
     */
    private val rows = ArrayList<MyEventListRow>()

    private val imageFacade: ImageFacade by instance()

    /**
     * Stays null until setEventClickCallback runs; taps before then do nothing because of the safe
     * call at invoke time.
     */
    private var eventClick: ((event: Event, viewList: List<View?>) -> Unit)? = null
    private var qrClick: ((event: Event, viewList: List<View?>) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal returned by getItemViewType; the holder class picked here must
        // be the one onBindViewHolder casts to for the same type, or binding throws
        // ClassCastException.
        return when (MyEventListRow.RowType.of(viewType)) {
            MyEventListRow.RowType.TITLE -> TitleViewHolder(parent.inflate(R.layout.row_event_list_title))
            MyEventListRow.RowType.ARCHIVE -> EventScheduleArchiveViewHolder(parent.inflate(R.layout.row_event_list_archive))
            MyEventListRow.RowType.COLUMN -> EventContentsViewHolder(parent.inflate(R.layout.row_my_reserved_event))
            MyEventListRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // The casts rely on the row at this position having the same type it had when its holder
        // was created, which holds as long as every list change is followed by a notify.
        when (row.type) {
            MyEventListRow.RowType.TITLE -> (holder as TitleViewHolder).bind(position, row)
            MyEventListRow.RowType.ARCHIVE -> (holder as EventScheduleArchiveViewHolder).bind(row)
            MyEventListRow.RowType.COLUMN -> (holder as EventContentsViewHolder).bind(row)
            MyEventListRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun getItemCount(): Int {
        return rows.size
    }

    fun setEventClickCallback(callback: (Event, List<View?>) -> Unit) {
        eventClick = callback
    }

    fun setQrClickCallback(callback: (Event, List<View?>) -> Unit) {
        qrClick = callback
    }

    fun clear() {
        rows.clear()
    }

    fun size(): Int {
        return rows.size
    }

    /**
     * Appends to the existing rows and does not clear them first. For example, 2 reserved events
     * and an empty or null participated list add 3 rows: TITLE, COLUMN, COLUMN, and no
     * participated title.
     */
    fun addEvents(pair: Pair<Paginatable<Event>, Paginatable<Event>>) {
        // Reserved events (予約済)
        if (pair.first.models.isNotNullEmpty()) {
            val title = context.getString(R.string.myReservedEventTitle)
            rows.add(MyEventListRow(MyEventListRow.RowType.TITLE, title = title))
            // The null check above already excludes null models, so this safe call only guards
            // against the value changing between the two reads.
            pair.first.models?.forEach { event ->
                rows.add(MyEventListRow(MyEventListRow.RowType.COLUMN, event = event))
            }
        }

        // Participated events (参加済)
        if (pair.second.models.isNotNullEmpty()) {
            val title = context.getString(R.string.myParticipatedEventTitle)
            rows.add(MyEventListRow(MyEventListRow.RowType.TITLE, title = title))
            pair.second.models?.forEach { event ->
                rows.add(MyEventListRow(MyEventListRow.RowType.ARCHIVE, event = event))
            }
        }
        // A single full refresh covers both groups, and also covers an earlier clear.
        notifyDataSetChanged()
    }

    /**
     * The error row goes after any rows already present instead of replacing them.
     */
    fun showGenericError(message: String) {
        rows.add(MyEventListRow(MyEventListRow.RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    private inner class TitleViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(position: Int, row: MyEventListRow) {
            // Only a title at position 0 hides its divider. With 2 reserved events, the
            // participated title lands at position 3 and shows its divider.
            containerView.findViewById<View>(R.id.titleDivider).visible(position != 0, true)
            containerView.findViewById<TextView>(R.id.eventListTitle).text = row.title
        }
    }


    inner class EventScheduleArchiveViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: MyEventListRow) {
            containerView.findViewById<TextView>(R.id.archiveTitle).text = row.event?.title
            containerView.findViewById<ImageView>(R.id.archiveThumbnail).load(
                imageFacade,
                row.event?.coverImageUrl, ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder)
            )
            containerView.findViewById<TextView>(R.id.archiveSpeaker).text = row.event?.speakerStr
            containerView.findViewById<TextView>(R.id.archiveStartDate).text = row.event?.startDate?.formatYmdWeekJp()
            // The listener is set again on every bind, so a recycled view reports the event of the
            // row it now shows.
            containerView.findViewById<ConstraintLayout>(R.id.archiveContainer).setOnNotTwiceClickListener {
                // Listeners receive an empty view list, not the row's own views.
                row.event?.let { item -> eventClick?.invoke(item, emptyList<View>()) }
            }
        }
    }

    inner class EventContentsViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: MyEventListRow) {
            containerView.findViewById<TextView>(R.id.eventTitle).text = row.event?.title
            containerView.findViewById<ImageView>(R.id.thumbnail).load(
                imageFacade,
                row.event?.coverImageUrl, ImageFacade.AttributeData(R.drawable.bg_rect_image_placeholder)
            )
            containerView.findViewById<TextView>(R.id.speaker).text = row.event?.speakerStr
            containerView.findViewById<TextView>(R.id.startDate).text = row.event?.startDate?.formatYmdWeekFull()

            // Tapping anywhere on the card opens the event through the same eventClick callback
            // that archive rows use.
            containerView.findViewById<ConstraintLayout>(R.id.container).setOnNotTwiceClickListener {
                row.event?.let { item -> eventClick?.invoke(item, emptyList<View>()) }
            }

            // Only reserved rows have this ticket button, and it goes through qrClick instead of
            // eventClick.
            containerView.findViewById<Button>(R.id.showTicketButton).setOnNotTwiceClickListener {
                row.event?.let { event -> qrClick?.invoke(event, emptyList<View>()) }

            }
        }
    }
}
