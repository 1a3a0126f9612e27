/*
 * Feeds a RecyclerView with result rows, each either an event summary or a generic error message.
 * getItemViewType returns the row type's ordinal, and onCreateViewHolder maps it back with
 * RowType.of to pick the layout and holder. onBindViewHolder then casts the holder by that same
 * row type. initEvent and showGenericError each append one row and refresh the whole list. Nothing
 * here removes rows, so repeated calls add further entries.
 */
package com.mellatro.academia.ui.eventcancellation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.model.Event
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.eventcancellation.data.EventCancelResultRow
import com.mellatro.academia.ui.eventcancellation.data.EventCancelResultRow.RowType
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_event_cancel_result.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class EventCancelResultAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    override val kodein: Kodein by kodein(context)

    private val rows: MutableList<EventCancelResultRow> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (EventCancelResultRow.RowType.of(viewType)) {
            RowType.COLUMN -> parent.inflate(R.layout.row_event_cancel_result).let { StateViewHolder(it) }
            RowType.GENERIC_ERROR -> parent.inflate(R.layout.row_generic_error).let { GenericErrorViewHolder(it) }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            // The cast holds because this holder was created for the view type derived from this
            // same row's type.
            RowType.COLUMN -> (holder as StateViewHolder).bind(row)
            RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // onCreateViewHolder turns this ordinal back into a type via RowType.of, so the two
        // mappings must stay in agreement.
        return rows[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    fun initEvent(event: Event) {
        rows.add(
            EventCancelResultRow(
                EventCancelResultRow.RowType.COLUMN,
                event
            )
        )
        // Appends rather than replaces, so a second call adds a second event row.
        notifyDataSetChanged()
    }

    fun showGenericError(message: String) {
        rows.add(
            EventCancelResultRow(
                EventCancelResultRow.RowType.GENERIC_ERROR,
                genericErrorMessage = message
            )
        )
        notifyDataSetChanged()
    }

    /**
     * Synthetic view properties resolve against containerView from the row_event_cancel_result
     * layout.
     */
    private inner class StateViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind(row: EventCancelResultRow) {
            // A row without an event leaves the views untouched.
            val event = row.event ?: return
            date.layout(event.startDate)
            applyHeaderTitle.text = event.title
            dateText.text = event.formattedApplicationDateText
            venueText.text = event.venue
            addressText.text = event.address
        }
    }
}
