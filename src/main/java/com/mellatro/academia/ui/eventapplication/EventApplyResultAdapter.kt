/*
 * Builds the list shown after an event application: a state row describing the outcome, an
 * information row with the event details and, optionally, an error row. Rows are only ever
 * appended, by initEvent and showGenericError, and each call refreshes the whole list.
 * getItemViewType hands each row type's ordinal to RecyclerView, and onCreateViewHolder maps it
 * back with RowType.of to choose the layout. onBindViewHolder then casts the holder to the
 * matching class. Images are loaded through an ImageFacade resolved from the Kodein container that
 * the context must supply.
 */
package com.mellatro.academia.ui.eventapplication

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.formatMdWeek
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationForm
import com.mellatro.academia.params.EventApplicationFormType
import com.mellatro.academia.ui.common.view.AcDateView
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.common.view.KeepAspectImageView
import com.mellatro.academia.ui.eventapplication.data.EventApplyResultRow
import com.mellatro.academia.usecase.ImageFacade

import kotlinx.android.extensions.LayoutContainer

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance

class EventApplyResultAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    /**
     * The cast throws at construction unless the context implements KodeinAware; imageFacade is
     * resolved lazily from this container on first use.
     */
    override val kodein: Kodein = (context as KodeinAware).kodein
    private val imageFacade by instance<ImageFacade>()

    /**
     * Nothing removes rows, so calling initEvent twice gives four rows, shown in the order they
     * were added.
     */
    private val rows: MutableList<EventApplyResultRow> = mutableListOf()

    /**
     * viewType is the ordinal produced by getItemViewType, so RowType.of must map an ordinal back
     * to the same constant for the layouts to match.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (EventApplyResultRow.RowType.of(viewType)) {
        EventApplyResultRow.RowType.STATE -> StateViewHolder(parent.inflate(R.layout.row_event_apply_result_state))
        EventApplyResultRow.RowType.INFORMATION -> InformationViewHolder(parent.inflate(R.layout.row_event_apply_header))
        EventApplyResultRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            // These casts hold only because a holder is created for the same row type that is
            // bound to it, through the ordinal round trip.
            EventApplyResultRow.RowType.STATE -> (holder as StateViewHolder).bind(row)
            EventApplyResultRow.RowType.INFORMATION -> (holder as InformationViewHolder).bind(row)
            EventApplyResultRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    /**
     * View types follow the enum's declaration order, so reordering RowType changes these values.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun getItemCount(): Int = rows.size

    /**
     * Adds the STATE row before the INFORMATION row and then sends one refresh for both.
     */
    fun initEvent(event: Event, form: EventApplicationForm) {
        rows.add(EventApplyResultRow(EventApplyResultRow.RowType.STATE, event = event, form = form))

        rows.add(EventApplyResultRow(EventApplyResultRow.RowType.INFORMATION, event = event))

        notifyDataSetChanged()
    }

    /**
     * The error row goes after any rows already present rather than replacing them.
     */
    fun showGenericError(message: String) {
        rows.add(EventApplyResultRow(EventApplyResultRow.RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    private inner class StateViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventApplyResultRow) {

            // Each missing value below returns early without setting any text, so the views keep
            // whatever they already hold.
            val form = row.form ?: return

            // The due date is required for every form type, though only the LOTTERY text puts it
            // into the message.
            val dateText = row.form.dueDate?.formatMdWeek() ?: return

            val type = form.type ?: return

            when (type) {
                EventApplicationFormType.LOTTERY -> {
                    containerView.findViewById<TextView>(R.id.stateText).text = context.getString(R.string.lottery_application_complete_description, dateText)
                    containerView.findViewById<TextView>(R.id.stateTextExtra).text = context.getString(R.string.will_send_to)
                }
                EventApplicationFormType.IMMEDIATE -> {
                    // Both IMMEDIATE branches show the same main text; only the extra line
                    // differs, with the waiting description when the event is full and
                    // will_send_to otherwise.
                    val event = row.event ?: return
                    if (event.isFullCapacity) {
                        containerView.findViewById<TextView>(R.id.stateText).text = context.getString(R.string.application_reserve_complete)
                        containerView.findViewById<TextView>(R.id.stateTextExtra).text = context.getString(R.string.waiting_description)
                    } else {
                        containerView.findViewById<TextView>(R.id.stateText).text = context.getString(R.string.application_reserve_complete)
                        containerView.findViewById<TextView>(R.id.stateTextExtra).text = context.getString(R.string.will_send_to)
                    }
                }
                else -> {
                }
            }
        }
    }

    private inner class InformationViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventApplyResultRow) {
            val event = row.event ?: return

            containerView.findViewById<AcDateView>(R.id.date).layout(event.startDate)
            containerView.findViewById<TextView>(R.id.applyHeaderTitle).text = event.title

            // The thumbnail is loaded only for a non-empty URL; otherwise the image view is left
            // untouched.
            if (!event.coverImageUrl.isNullOrEmpty()) {
                containerView.findViewById<KeepAspectImageView>(R.id.thumbnail).load(imageFacade, event.coverImageUrl)
            }

            containerView.findViewById<TextView>(R.id.dateText).text = event.formattedApplicationDateText
            containerView.findViewById<TextView>(R.id.venueText).text = event.venue
            containerView.findViewById<TextView>(R.id.addressText).text = event.address
        }

    }
}
