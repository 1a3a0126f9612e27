/*
 * Shows a professor's page as one vertical list of typed rows: a header, the active events in
 * start-date order, MOOC series as single rows or as one horizontal list, a horizontal list of
 * event series, a footer, and an optional error row. Every row lives in `rows`, and the row type's
 * ordinal is the view type. `onCreateViewHolder` maps that ordinal back to a layout, and
 * `onBindViewHolder` casts the holder that belongs to the same row type. The host stores click
 * callbacks in nullable fields, and the inner view holders read those fields only when a click
 * happens. Either `initSummary` alone, or `initProfessor` followed by `insertSummary`, builds the
 * list.
 */
package com.mellatro.academia.ui.professor

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.google.android.flexbox.FlexboxLayout
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.loadCircle
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.User
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.model.ProfessorSummary
import com.mellatro.academia.params.SocialAccountType
import com.mellatro.academia.ui.common.view.EventStatusView
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.common.view.KeepAspectImageView
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.professor.data.ProfessorRow
import com.mellatro.academia.ui.professor.view.ProfessorSocialButton
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.MutableLinkMovementMethod

import java.util.Locale

import kotlinx.android.extensions.LayoutContainer

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * Takes its Kodein container from `context` and resolves `imageFacade` from it lazily, so
 * `context` must give access to a Kodein container before the first bind that loads an image.
 */
class ProfessorAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    companion object {
        /**
         * Threshold for how MOOC series are shown: with 2 series, each gets its own MOOC row; with
         * 3 or more, they are grouped into one MOOC_LIST row.
         */
        private const val PROFESSOR_COUNT = 3
    }

    override val kodein: Kodein by kodein(context)

    private val imageFacade: ImageFacade by instance()

    /**
     * All four callbacks start as null. A click that comes before its setter has run does nothing,
     * because every call goes through `?.invoke`.
     */
    private var eventCallback: ((Event) -> Unit)? = null
    private var seriesCallback: ((VideoSeries) -> Unit)? = null
    private var eventMovieCallback: ((VideoSeries) -> Unit)? = null
    private var externalCallback: ((Uri) -> Unit)? = null

    /**
     * The only source for item count, view type and binding. Each public method that changes it
     * then calls a notify method so the list stays in step.
     */
    private val rows: MutableList<ProfessorRow> = mutableListOf()

    /**
     * `viewType` is the ordinal returned by `getItemViewType`, so `RowType.of` must turn that
     * ordinal back into the same enum constant.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (ProfessorRow.RowType.of(viewType)) {
            ProfessorRow.RowType.HEADER -> HeaderViewHolder(
                parent.inflate(R.layout.row_professor_summary_header)
            )
            ProfessorRow.RowType.EVENT_MOOCS -> EventMoocViewHolder(
                parent.inflate(R.layout.row_professor_event_moocs)
            )
            ProfessorRow.RowType.EVENT_SCHEDULE -> EventScheduleViewHolder(
                parent.inflate(R.layout.row_professor_event_schedule)
            )
            ProfessorRow.RowType.MOOC -> MoocsViewHolder(
                parent.inflate(R.layout.row_professor_mooc_item)
            )
            ProfessorRow.RowType.MOOC_LIST -> MoocListViewHolder(
                parent.inflate(R.layout.row_professor_mooc)
            )
            ProfessorRow.RowType.FOOTER -> FooterViewHolder(
                parent.inflate(R.layout.row_professor_footer_item)
            )
            ProfessorRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(
                parent.inflate(R.layout.row_generic_error))
        }
    }

    /**
     * These casts hold only while this `when` and the one in `onCreateViewHolder` pair each row
     * type with the same holder class. The error row passes only its message, and the footer
     * passes nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            ProfessorRow.RowType.HEADER -> (holder as HeaderViewHolder).bind(row)
            ProfessorRow.RowType.EVENT_MOOCS -> (holder as EventMoocViewHolder).bind(row)
            ProfessorRow.RowType.EVENT_SCHEDULE -> (holder as EventScheduleViewHolder).bind(row)
            ProfessorRow.RowType.MOOC -> (holder as MoocsViewHolder).bind(row)
            ProfessorRow.RowType.MOOC_LIST -> (holder as MoocListViewHolder).bind(row)
            ProfessorRow.RowType.FOOTER -> (holder as FooterViewHolder).bind()
            ProfessorRow.RowType.GENERIC_ERROR -> {
                holder as GenericErrorViewHolder
                holder.bind(row.genericErrorMessage)
            }

        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The view type comes from the enum's declared order, so the order of the RowType constants
     * decides which number each type gets.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    fun setOnClickEventCallback(callback: (Event) -> Unit) {
        this.eventCallback = callback
    }

    fun setOnclickSeriesCallback(callback: (VideoSeries) -> Unit) {
        this.seriesCallback = callback
    }

    fun setOnClickEventMovieCallback(callback: (VideoSeries) -> Unit) {
        this.eventMovieCallback = callback
    }

    fun setOnExternalCallback(callback: (Uri) -> Unit) {
        this.externalCallback = callback
    }

    /**
     * Resets the list to a single header row. `insertSummary` later appends everything below it.
     */
    fun initProfessor(professor: User) {
        rows.clear()
        rows.add(ProfessorRow(type = ProfessorRow.RowType.HEADER, professor = professor))
        notifyDataSetChanged()
    }

    /**
     * Appends the summary rows after whatever is already there, and uses the old size as the start
     * of the inserted range. Example: starting from one header row, with 2 active events, 4 MOOC
     * series and no event series, it adds 2 EVENT_SCHEDULE rows, 1 MOOC_LIST row and 1 FOOTER,
     * then calls `notifyItemRangeInserted(1, 4)`. Each call appends another full set.
     */
    fun insertSummary(summary: ProfessorSummary) {
        val before = rows.size

        // Inactive events are dropped before sorting, so `eventIndex` counts positions among
        // active events only. Index 0 is the row that shows the section header.
        summary.events.filter { it.isActive() }.sortedBy { it.startDate }
            .forEachIndexed { index, event ->
                rows.add(ProfessorRow(type = ProfessorRow.RowType.EVENT_SCHEDULE, event = event, eventIndex = index))
            }
        val moocSeries = summary.moocSeries
        if (moocSeries.isNotEmpty()) {
            // `moocIndex` is passed so that only the first single MOOC row shows the section
            // header and divider.
            if (moocSeries.size < PROFESSOR_COUNT) {
                moocSeries.forEachIndexed { index, series ->
                    rows.add(ProfessorRow(type = ProfessorRow.RowType.MOOC, moocIndex = index, singleSeries = series))
                }
            } else {
                rows.add(ProfessorRow(type = ProfessorRow.RowType.MOOC_LIST, series = moocSeries))
            }
        }
        // All event series go into one horizontal carousel row, never one row each.
        if (summary.eventSeries.isNotEmpty()) {
            rows.add(ProfessorRow(type = ProfessorRow.RowType.EVENT_MOOCS, series = summary.eventSeries))
        }
        // The footer is added even when the summary has no events or series.
        rows.add(ProfessorRow(type = ProfessorRow.RowType.FOOTER))

        notifyItemRangeInserted(before, rows.size - before)
    }

    /**
     * Builds the same rows as `initProfessor` plus `insertSummary`, but takes the header's
     * professor from the summary and refreshes the whole list at once.
     */
    fun initSummary(summary: ProfessorSummary) {
        rows.clear()
        rows.add(ProfessorRow(type = ProfessorRow.RowType.HEADER, professor = summary.professor))

        summary.events.filter { it.isActive() }.sortedBy { it.startDate }
            .forEachIndexed { index, event ->
                rows.add(ProfessorRow(type = ProfessorRow.RowType.EVENT_SCHEDULE, event = event, eventIndex = index))
            }
        val moocSeries = summary.moocSeries

        if (moocSeries.isNotEmpty()) {
            if (moocSeries.size < PROFESSOR_COUNT) {
                moocSeries.forEachIndexed { index, series ->
                    rows.add(ProfessorRow(type = ProfessorRow.RowType.MOOC, moocIndex = index, singleSeries = series))
                }
            } else {
                rows.add(ProfessorRow(type = ProfessorRow.RowType.MOOC_LIST, series = moocSeries))
            }
        }
        if (summary.eventSeries.isNotEmpty()) {
            rows.add(ProfessorRow(type = ProfessorRow.RowType.EVENT_MOOCS, series = summary.eventSeries))
        }
        rows.add(ProfessorRow(type = ProfessorRow.RowType.FOOTER))
        notifyDataSetChanged()
    }

    /**
     * Appends the error row after the existing rows without clearing them, so a header already
     * shown stays above it.
     */
    fun showGenericError(message: String) {
        rows.add(ProfessorRow(type = ProfessorRow.RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    inner class HeaderViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ProfessorRow) {
            // If the professor or its info is missing, the holder keeps whatever a recycled view
            // showed before.
            val professor = row.professor ?: return
            val professorInfo = professor.professorInfo ?: return
            containerView.findViewById<ImageView>(R.id.thumbnail).load(imageFacade, professorInfo.cover)
            containerView.findViewById<ImageView>(R.id.icon)
                .loadCircle(imageFacade, professorInfo.icon, ImageFacade.AttributeData.ofProfessor())
            containerView.findViewById<TextView>(R.id.name).text = professor.displayName
            // Upper-cases with `Locale.US` so the result does not depend on the device language. A
            // null English name gives an empty text.
            containerView.findViewById<TextView>(R.id.nameEng).text =
                professor.displayNameEn?.toUpperCase(Locale.US)
            containerView.findViewById<TextView>(R.id.title).text = professor.displayTitle
            containerView.findViewById<TextView>(R.id.explanation).apply {
                text = professorInfo.explanation
                // Links tapped inside the explanation text go to `externalCallback` as a Uri
                // instead of being opened here.
                movementMethod = MutableLinkMovementMethod().apply {
                    setOnUrlClickListener { externalCallback?.invoke(it) }
                }
            }
            // Clears buttons left by an earlier bind of this recycled view, so buttons do not pile
            // up.
            containerView.findViewById<FlexboxLayout>(R.id.socialIconContainer)
                .removeAllViews()
            // Accounts of UNKNOWN type get no button. Each remaining account opens its URL through
            // `externalCallback`.
            professorInfo.snsAccounts.filter { it.type != SocialAccountType.UNKNOWN }.forEach { account ->
                containerView.findViewById<FlexboxLayout>(R.id.socialIconContainer)
                    .addView(
                        ProfessorSocialButton(context).apply {
                            setAccount(account)
                            setOnNotTwiceClickListener {
                                externalCallback?.invoke(Uri.parse(account.url))
                            }
                        }
                    )
            }
        }
    }

    inner class EventScheduleViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ProfessorRow) {
            val event = row.event ?: return

            // Views are recycled, so the header and divider must be hidden explicitly on every row
            // after the first. Otherwise a recycled first row would show them again.
            if (row.eventIndex == 0) {
                //first item, show header and divider
                containerView.findViewById<View>(R.id.eventDivider).show()
                containerView.findViewById<TextView>(R.id.eventHeader).show()
            } else {
                containerView.findViewById<View>(R.id.eventDivider).gone()
                containerView.findViewById<TextView>(R.id.eventHeader).gone()
            }

            containerView.findViewById<TextView>(R.id.eventTitle).text = event.title
            containerView.findViewById<ImageView>(R.id.eventThumbnail).load(imageFacade, event.coverImageUrl)
            containerView.findViewById<TextView>(R.id.speaker).text = event.speakerStr
            containerView.findViewById<TextView>(R.id.startDate).text = event.formattedStartText
            containerView.findViewById<TextView>(R.id.location).text = event.venue
            // A null label is shown as an empty label.
            containerView.findViewById<EventStatusView>(R.id.eventStatus).setLabel(
                event.labelName ?: ""
            )
            // The capacity value fills the format argument of the string resource.
            containerView.findViewById<TextView>(R.id.capacity).text =
                context.getString(R.string.professor_event_capacity, event.capacity)
            containerView.findViewById<View>(R.id.eventDetailButton).setOnNotTwiceClickListener {
                eventCallback?.invoke(event)
            }
        }
    }

    inner class MoocsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: ProfessorRow) {
            val series = row.singleSeries ?: return
            // Same first-row rule as the event rows: only `moocIndex` 0 shows the header and
            // divider, and the others hide them.
            if (row.moocIndex == 0) {
                containerView.findViewById<View>(R.id.moocItemDivider).show()
                containerView.findViewById<TextView>(R.id.singleMoocHeader).show()
            } else {
                containerView.findViewById<View>(R.id.moocItemDivider).gone()
                containerView.findViewById<TextView>(R.id.singleMoocHeader).gone()
            }
            containerView.findViewById<KeepAspectImageView>(R.id.moocThumbnail).load(imageFacade, series.thumbnailLarge)
            containerView.findViewById<TextView>(R.id.moocTitle).text = series.title
            containerView.findViewById<TextView>(R.id.professorName).text = series.allSpeakersStr
            containerView.findViewById<TextView>(R.id.moocDescription).text = series.description
            containerView.findViewById<ConstraintLayout>(R.id.moocItemContainer).setOnNotTwiceClickListener {
                seriesCallback?.invoke(series)
            }
        }
    }

    inner class EventMoocViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ProfessorRow) {
            val series = row.series ?: return
            val eventMoocRecyclerView = containerView.findViewById<RecyclerView>(R.id.eventMoocList)
            // The layout manager and inner adapter are set up only on the first bind of this
            // holder. Later binds reuse the adapter and only reload its series through
            // `initSeries`.
            if (eventMoocRecyclerView.adapter == null) {
                eventMoocRecyclerView.apply {
                    overScrollMode = RecyclerView.OVER_SCROLL_NEVER
                    layoutManager = NoInitScrollLinearLayoutManager(
                        context,
                        RecyclerView.HORIZONTAL,
                        false
                    )
                }

                ProfessorEventMoocAdapter(eventMoocRecyclerView.context).apply {
                    // Taps in the inner list are forwarded to `eventMovieCallback`, which is read
                    // at tap time, so a callback set after this bind still receives them.
                    setOnClickEventMovieCallback {
                        eventMovieCallback?.invoke(it)
                    }
                    eventMoocRecyclerView.adapter = this
                }
            }
            (eventMoocRecyclerView.adapter as ProfessorEventMoocAdapter).initSeries(series)
            // A second snap helper on the same list throws, so only the first bind attaches one.
            if (eventMoocRecyclerView.onFlingListener == null) GravitySnapHelper(Gravity.START).attachToRecyclerView(eventMoocRecyclerView)
        }
    }

    inner class MoocListViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ProfessorRow) {
            val series = row.series ?: return
            val moocRecyclerView = containerView.findViewById<RecyclerView>(R.id.moocList)
            if (moocRecyclerView.adapter == null) {
                moocRecyclerView.apply {
                    overScrollMode = RecyclerView.OVER_SCROLL_NEVER
                    layoutManager = NoInitScrollLinearLayoutManager(
                        context,
                        RecyclerView.HORIZONTAL,
                        false
                    )
                }

                ProfessorMoocAdapter(moocRecyclerView.context).apply {
                    // The divider is added inside the first-bind branch, so a rebind never adds a
                    // second decoration. If the drawable cannot be loaded, the decoration keeps
                    // its default divider.
                    val dividerDecoration = DividerItemDecoration(moocRecyclerView.context, DividerItemDecoration.HORIZONTAL)
                    val drawable = ContextCompat.getDrawable(moocRecyclerView.context, R.drawable.home_horizontal_item_divider)
                    drawable?.let {
                        dividerDecoration.setDrawable(it)
                    }
                    moocRecyclerView.addItemDecoration(dividerDecoration)

                    // Taps in the inner list are forwarded to `seriesCallback`, the same callback
                    // used by single MOOC rows.
                    setOnClickSeriesCallback {
                        seriesCallback?.invoke(it)
                    }
                    moocRecyclerView.adapter = this
                }
            }
            (moocRecyclerView.adapter as ProfessorMoocAdapter).initSeries(series)
            // Attaches the snap helper only once, by the same non-null fling listener check used
            // for the event carousel.
            if (moocRecyclerView.onFlingListener == null) GravitySnapHelper(Gravity.START).attachToRecyclerView(moocRecyclerView)
        }
    }

    /**
     * The footer's layout is static, so binding sets nothing.
     */
    private inner class FooterViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
        }
    }
}
