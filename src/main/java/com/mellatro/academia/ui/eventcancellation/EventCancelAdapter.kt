/*
 * Feeds the cancellation screen's RecyclerView from a list of rows. Each row is either a column
 * showing the event's cancellation state or a generic error message. View types are the row type's
 * ordinal, so getItemViewType and onCreateViewHolder must map through the same enum order. Both
 * add methods append rather than replace, so repeated calls add more rows, and each call refreshes
 * the whole list.
 */
package com.mellatro.academia.ui.eventcancellation

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.formatEventCancelDueDate
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.toHtml
import com.mellatro.academia.model.Event
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.eventcancellation.data.EventCancelRow
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_event_cancel.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class EventCancelAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    override val kodein by kodein(context)

    /**
     * The list order is the display order, and adapter positions index straight into it.
     */
    private val rows = mutableListOf<EventCancelRow>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (EventCancelRow.RowType.of(viewType)) {
            EventCancelRow.RowType.COLUMN ->
                StateViewHolder(parent.inflate(R.layout.row_event_cancel))
            EventCancelRow.RowType.GENERIC_ERROR ->
                GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast matches the holder that onCreateViewHolder built for this same type.
        when (rows[position].type) {
            EventCancelRow.RowType.COLUMN -> {
                (holder as StateViewHolder).bind(rows[position])
            }
            EventCancelRow.RowType.GENERIC_ERROR -> {
                (holder as GenericErrorViewHolder).bind(rows[position].genericErrorMessage)
            }
        }
    }

    override fun getItemViewType(position: Int): Int =
        rows[position].type.ordinal

    override fun getItemCount(): Int = rows.size

    fun initEvent(event: Event) {
        rows.add(
            EventCancelRow(
                type = EventCancelRow.RowType.COLUMN,
                event = event
            )
        )
        // Uses a full refresh rather than an insert notification, so every row is rebound.
        notifyDataSetChanged()
    }

    fun showGenericError(message: String) {
        rows.add(
            EventCancelRow(
                type = EventCancelRow.RowType.GENERIC_ERROR,
                genericErrorMessage = message
            )
        )
        notifyDataSetChanged()
    }

    /**
     * Declared inner so it can reach the adapter's context for string resources.
     */
    private inner class StateViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind(item: EventCancelRow) {
            // Reads only the first form; dueDate stays null when the event, its forms or the due
            // date is missing.
            val dueDate = item.event?.forms?.firstOrNull()?.dueDate?.formatEventCancelDueDate()
            // Only an explicit "not cancellable" shows the warning; unknown falls back to the due date
            when (item.event?.forms?.firstOrNull()?.cancellable) {
                true, null -> stateText.text =
                    context.getString(R.string.cancellation_due_format, dueDate)
                // The warning string is rendered as HTML.
                false -> stateText.text =
                    context.getString(R.string.event_cancel_can_not_cancel_confirm).toHtml()
            }
        }
    }
}
