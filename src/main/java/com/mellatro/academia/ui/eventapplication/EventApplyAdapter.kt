/*
 * Shows an event application confirmation as a RecyclerView list of typed rows. initEvent appends
 * a header, state and policy row built from the event, form and confirmation, and showGenericError
 * appends an error row. getItemViewType reports each row's type ordinal, onCreateViewHolder maps
 * that number back to a layout and holder, and onBindViewHolder casts the holder by the same row
 * type before binding. The holders are inner classes so they can use the adapter's context and
 * injected image facade.
 */
package com.mellatro.academia.ui.eventapplication

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.decodeHtmlSpecialChars
import com.mellatro.academia.extension.formatEventCancelDueDate
import com.mellatro.academia.extension.formatYmdWeek
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.toHtml
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationConfirmation
import com.mellatro.academia.model.EventApplicationForm
import com.mellatro.academia.params.EventApplicationFormType
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.eventapplication.data.EventApplyRow
import com.mellatro.academia.usecase.ImageFacade
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_event_apply_header.*
import kotlinx.android.synthetic.main.row_event_apply_policy.*
import kotlinx.android.synthetic.main.row_event_apply_state.*

class EventApplyAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {
    // The context must implement KodeinAware, otherwise this cast throws when the adapter is
    // constructed.
    override val kodein: Kodein = (context as KodeinAware).kodein
    private val rows: MutableList<EventApplyRow> = mutableListOf()
    // Resolved lazily from the kodein above on first use, which happens when a header row with a
    // cover image is bound.
    private val imageFacade: ImageFacade by instance()

    private inner class HeaderViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventApplyRow) {
            row.event?.let {
                date.layout(it.startDate)
                applyHeaderTitle.text = it.title
                // The image load is only attempted when the URL is neither null nor empty.
                if (!it.coverImageUrl.isNullOrEmpty()) {
                    thumbnail.load(imageFacade, it.coverImageUrl)
                }
                dateText.text = it.formattedApplicationDateText
                venueText.text = it.venue
                addressText.text = it.address
            }
        }
    }

    private inner class StateViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventApplyRow) {
            // Leaves the holder unbound when the row has no form or the form has no due date.
            val dueDate = row.form?.dueDate?.formatYmdWeek() ?: return
            // The cancellation deadline is taken from the event's first form
            val concellationDueDate = row.event?.forms?.getOrNull(0)?.dueDate?.formatEventCancelDueDate()

            // For IMMEDIATE, a full event takes priority over non-cancellable, and only the
            // remaining case shows the cancellation deadline. LOTTERY shows the form's own due
            // date with its weekday. Any other type leaves stateText unchanged.
            when (row.form.type) {
                EventApplicationFormType.IMMEDIATE -> {
                    if (row.event != null) {
                        if (row.event.isFullCapacity) {
                            stateText.text = context.getString(R.string.event_apply_waiting_confirm).toHtml()
                        } else if (!row.event.isCancellable) {
                            stateText.text = context.getString(R.string.event_apply_can_not_cancel_confirm).toHtml()
                        } else {
                            stateText.text = context.getString(R.string.cancellation_due_format, concellationDueDate)
                        }
                    }
                }
                EventApplicationFormType.LOTTERY -> {
                    stateText.text = context.getString(R.string.event_apply_lottery_confirm, dueDate).toHtml()
                }
                else -> {}
            }
        }
    }

    private inner class PolicyViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventApplyRow) {
            // Makes links in the HTML policy text respond to taps.
            policyText.movementMethod = LinkMovementMethod.getInstance()
            // Falls back to an empty string when there is no confirmation or policy.
            policyText.text = row.confirmation?.policy?.decodeHtmlSpecialChars()?.toHtml() ?: ""
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Converts the ordinal from getItemViewType back to a RowType, so the enum order must not
        // change between the two calls.
        return when (EventApplyRow.RowType.of(viewType)) {
            EventApplyRow.RowType.HEADER -> HeaderViewHolder(parent.inflate(R.layout.row_event_apply_header))
            EventApplyRow.RowType.STATE -> StateViewHolder(parent.inflate(R.layout.row_event_apply_state))
            EventApplyRow.RowType.POLICY -> PolicyViewHolder(parent.inflate(R.layout.row_event_apply_policy))
            EventApplyRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            // The cast holds because onCreateViewHolder built this holder from the same row type.
            EventApplyRow.RowType.HEADER -> (holder as HeaderViewHolder).bind(row)
            EventApplyRow.RowType.STATE -> (holder as StateViewHolder).bind(row)
            EventApplyRow.RowType.POLICY -> (holder as PolicyViewHolder).bind(row)
            EventApplyRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, a STATE row returns STATE's position in the RowType enum.
        return rows[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    // Appends without clearing, so a second call adds another three rows after the existing ones.
    fun initEvent(event: Event, form: EventApplicationForm, confirmation: EventApplicationConfirmation) {
        rows.add(EventApplyRow(EventApplyRow.RowType.HEADER, event = event))
        rows.add(EventApplyRow(EventApplyRow.RowType.STATE, form = form, event = event))
        rows.add(EventApplyRow(EventApplyRow.RowType.POLICY, confirmation = confirmation, event = event))
        notifyDataSetChanged()
    }

    fun showGenericError(message: String) {
        // Added after any rows already present, so the error row appears below them.
        rows.add(EventApplyRow(EventApplyRow.RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }
}
