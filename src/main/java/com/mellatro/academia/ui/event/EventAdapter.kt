/*
 * Shows one event's details as a RecyclerView list built from EventDetailRow items. addEvents
 * turns an Event into an ordered run of rows: header, date, place, description, speakers, an
 * optional participants block and an optional cancellation row. showGenericError appends an error
 * row. getItemViewType reports each row's RowType ordinal, onCreateViewHolder maps that back to a
 * layout and inner holder class, and onBindViewHolder casts the holder to the matching class
 * before binding it. Taps inside rows go to function fields that the host sets through the
 * set...Callback methods.
 */
package com.mellatro.academia.ui.event

import android.content.Context
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ms.square.android.expandabletextview.CustomExpandableTextView
import com.mellatro.academia.R
import com.mellatro.academia.extension.format
import com.mellatro.academia.extension.formatYmdWeek
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isNotNullEmpty
import com.mellatro.academia.extension.createUriClickableSpan
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.setOnceOnGlobalLayoutListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.LatLng
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.view.AcDateView
import com.mellatro.academia.ui.common.view.AcUserItemView
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.common.view.KeepAspectImageView
import com.mellatro.academia.ui.event.data.EventDetailRow
import com.mellatro.academia.ui.event.data.SeeMoreType
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.user.AcademiaUserManager

import kotlinx.android.extensions.LayoutContainer

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance

class EventAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KodeinAware {

    /**
     * The context must implement KodeinAware because the Kodein container is taken from it by
     * cast; any other Context throws ClassCastException when the adapter is constructed, before
     * the injected fields are ever read.
     */
    override val kodein: Kodein = (context as KodeinAware).kodein
    /**
     * Single backing list for the adapter: a row's index here is its adapter position, and its
     * type decides both the view type and the holder class.
     */
    private val rows = mutableListOf<EventDetailRow>()

    // DI
    private val imageFacade by instance<ImageFacade>()
    /**
     * Read by showParticipants and by the cancellation check in addEvents, so it decides which
     * optional rows are added for the current user.
     */
    private val manager by instance<AcademiaUserManager>()

    /**
     * Every callback starts null and is invoked with a safe call, so rows bound before the host
     * registers a callback still render, but their taps are ignored.
     */
    private var openParticipantsClick: (() -> Unit)? = null
    private var mapClick: ((LatLng, String?) -> Unit)? = null
    private var userClick: ((User, View) -> Unit)? = null
    private var cancellationClick: ((Event) -> Unit)? = null
    private var addCalendarClick: ((Event) -> Unit)? = null
    private var externalCallback: ((Uri) -> Unit)? = null

    /**
     * Binds date, title and cover image from the row's event; a null event leaves the views as
     * inflated, and the image load is skipped when the cover URL is null or empty.
     */
    private inner class HeaderViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: EventDetailRow) {
            item.event?.let { event ->
                itemView.findViewById<AcDateView>(R.id.date).layout(event.startDate)
                itemView.findViewById<TextView>(R.id.headerTitle).text = event.title
                if (!event.coverImageUrl.isNullOrEmpty()) {
                    itemView.findViewById<KeepAspectImageView>(R.id.thumbnail).load(imageFacade, event.coverImageUrl)
                }
            }
        }
    }

    private inner class DividerViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
        }
    }

    private inner class TitleViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: EventDetailRow) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
        }
    }

    /**
     * The add-to-calendar listener is set again on every bind, so a recycled holder always reports
     * the event it currently shows.
     */
    inner class DateViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: EventDetailRow) {
            item.event?.let { event ->
                itemView.findViewById<TextView>(R.id.timeText).text = event.formattedStartEndText
                itemView.findViewById<TextView>(R.id.dateText).text = event.startDate?.formatYmdWeek()
                itemView.findViewById<RelativeLayout>(R.id.addCalendarContainer).setOnNotTwiceClickListener {
                    addCalendarClick?.invoke(event)
                }
            }
        }
    }

    inner class ContentsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventDetailRow) {
            // Written by the one-shot layout listener and read by the expand listener below; if
            // the indicator has not been laid out before the first expansion, it is still 0 and
            // the height is left unchanged.
            var indicatorHeight = 0
            itemView.findViewById<TextView>(R.id.expandable_indicator).setOnceOnGlobalLayoutListener {
                indicatorHeight = it.height
            }

            val contents = itemView.findViewById<CustomExpandableTextView>(R.id.contentsText).apply {
                // LinkMovementMethod lets taps on the clickable spans reach their click handlers
                // instead of being treated as plain text touches.
                movementMethod = LinkMovementMethod.getInstance()
            }
            // A null description becomes an empty string. The tapped span's view carries its
            // target as a String tag under academia_view_tag_data. That tag is parsed into a Uri
            // for externalCallback; a missing or non-String tag drops the tap.
            val clickableContents = contents.createUriClickableSpan(row.event?.description.orEmpty(), R.color.acTextColorSub) { view ->
                (view?.getTag(R.id.academia_view_tag_data) as? String)?.let {
                    externalCallback?.invoke(Uri.parse(it))
                }
            }
            contents.text = clickableContents
            itemView.findViewById<CustomExpandableTextView>(R.id.contentsText).setOnExpandStateChangeListener(object : CustomExpandableTextView.OnExpandStateChangeListener {
                override fun onExpandStateChanged(view: TextView?, isExpanded: Boolean) {
                    // once expanded, drop the space taken by the indicator
                    if (isExpanded) {
                        itemView.findViewById<CustomExpandableTextView>(R.id.contentsText).apply {
                            val layoutParams = layoutParams
                            // Shrinks the text view by the measured indicator height once the text
                            // expands; for example, a 300 px view with a 40 px indicator becomes
                            // 260 px.
                            layoutParams.height = layoutParams.height - indicatorHeight
                            requestLayout()
                        }
                    }
                }
            })
        }
    }

    /**
     * Shows one user and reports taps with that user plus the ImageView with id icon inside the
     * user item view.
     */
    inner class UserViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventDetailRow) {
            row.user?.let { user ->
                itemView.findViewById<FrameLayout>(R.id.userContainer).findViewById<AcUserItemView>(R.id.userView).setOnNotTwiceClickListener {
                    itemView.findViewById<FrameLayout>(R.id.userContainer).findViewById<AcUserItemView>(R.id.userView).apply {
                        userClick?.invoke(user, findViewById<ImageView>(R.id.icon))
                    }
                }
                itemView.findViewById<FrameLayout>(R.id.userContainer).findViewById<AcUserItemView>(R.id.userView).setUser(user)
            }
        }
    }

    inner class PlaceViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventDetailRow) {
            row.event?.let { event ->
                itemView.findViewById<TextView>(R.id.venue).text = event.venue
                itemView.findViewById<TextView>(R.id.address).text = event.address

                // The map button is shown only when the event has coordinates and is set to gone
                // otherwise, which also resets recycled holders that showed it for an earlier
                // event.
                event.latLng?.let { latLng ->
                    itemView.findViewById<RelativeLayout>(R.id.mapBtn).run {
                        show()
                        setOnNotTwiceClickListener {
                            mapClick?.invoke(latLng, event.address)
                        }
                    }
                } ?: run {
                    itemView.findViewById<RelativeLayout>(R.id.mapBtn).gone()
                }
            }
        }
    }

    inner class SeeMoreViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventDetailRow) {
            // Only PARTICIPANTS fills the row; a null value or any other type leaves the row's
            // views as inflated.
            row.value?.let { value ->
                when (value) {
                    SeeMoreType.PARTICIPANTS -> {
                        itemView.findViewById<TextView>(R.id.seeMoreText).text = context.getString(R.string.participants_list)
                        // The count comes from applicationStats and is formatted before it is put
                        // into more_person_count; a null anywhere in that chain passes null as the
                        // format argument.
                        itemView.findViewById<TextView>(R.id.moreCount).text = context.getString(R.string.more_person_count, row.event?.applicationStats?.participants?.format())
                        itemView.findViewById<RelativeLayout>(R.id.seeMoreContainer).setOnNotTwiceClickListener {
                            openParticipantsClick?.invoke()
                        }
                    }
                    else -> { /* no-op */ }
                }
            }
        }
    }

    /**
     * The tap hands the row's event to cancellationClick; with no event on the row, the tap does
     * nothing.
     */
    inner class CancellationViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: EventDetailRow) {
            itemView.findViewById<View>(R.id.topPadding).show()
            itemView.findViewById<TextView>(R.id.titleText).text = context.getString(R.string.event_cancellation)
            itemView.findViewById<RelativeLayout>(R.id.textWithArrowContainer).setOnNotTwiceClickListener {
                row.event?.let {
                    cancellationClick?.invoke(it)
                }
            }
        }
    }

    /**
     * viewType is the RowType ordinal from getItemViewType, turned back into a RowType by
     * RowType.of. Each type has its own layout and holder, and this when must cover every RowType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (EventDetailRow.RowType.of(viewType)) {
            EventDetailRow.RowType.HEADER -> HeaderViewHolder(parent.inflate(R.layout.row_header))
            EventDetailRow.RowType.DIVIDER -> DividerViewHolder(parent.inflate(R.layout.row_divider))
            EventDetailRow.RowType.TITLE -> TitleViewHolder(parent.inflate(R.layout.row_title))
            EventDetailRow.RowType.DATE -> DateViewHolder(parent.inflate(R.layout.row_date))
            EventDetailRow.RowType.CONTENTS -> ContentsViewHolder(parent.inflate(R.layout.row_contents))
            EventDetailRow.RowType.USER -> UserViewHolder(parent.inflate(R.layout.row_user))
            EventDetailRow.RowType.PLACE -> PlaceViewHolder(parent.inflate(R.layout.row_place))
            EventDetailRow.RowType.SEE_MORE -> SeeMoreViewHolder(parent.inflate(R.layout.row_see_more))
            EventDetailRow.RowType.CANCELLATION -> CancellationViewHolder(parent.inflate(R.layout.row_text_with_arrow))
            EventDetailRow.RowType.GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }
    }

    /**
     * Each cast relies on onCreateViewHolder having built the holder for the same row type; if the
     * two when blocks disagree for a type, binding throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            EventDetailRow.RowType.HEADER -> (holder as HeaderViewHolder).bind(row)
            EventDetailRow.RowType.DIVIDER -> (holder as DividerViewHolder).bind()
            EventDetailRow.RowType.TITLE -> (holder as TitleViewHolder).bind(row)
            EventDetailRow.RowType.DATE -> (holder as DateViewHolder).bind(row)
            EventDetailRow.RowType.CONTENTS -> (holder as ContentsViewHolder).bind(row)
            EventDetailRow.RowType.USER -> (holder as UserViewHolder).bind(row)
            EventDetailRow.RowType.PLACE -> (holder as PlaceViewHolder).bind(row)
            EventDetailRow.RowType.SEE_MORE -> (holder as SeeMoreViewHolder).bind(row)
            EventDetailRow.RowType.CANCELLATION -> (holder as CancellationViewHolder).bind(row)
            EventDetailRow.RowType.GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    /**
     * Using the ordinal ties view type numbers to the declaration order of RowType.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun getItemCount(): Int = rows.size

    fun setOpenParticipantsClickCallback(callback: () -> Unit) {
        openParticipantsClick = callback
    }

    fun setMapClickCallback(callback: (LatLng, String?) -> Unit) {
        mapClick = callback
    }

    fun setUserClickCallback(callback: (User, View) -> Unit) {
        userClick = callback
    }

    fun setCancellationClickCallback(callback: (Event) -> Unit) {
        cancellationClick = callback
    }

    fun setAddCalendarCallback(callback: (Event) -> Unit) {
        addCalendarClick = callback
    }

    fun setOnExternalCallback(callback: (Uri) -> Unit) {
        externalCallback = callback
    }

    /**
     * Appends rows after any already present. Example: two speakers, three participants shown, and
     * an applicant who can cancel gives 4 event rows, a title and 2 users, then a divider, a
     * title, 3 users and a see-more row, plus a cancellation row, for 14 rows.
     */
    fun addEvents(event: Event) {
        rows.apply {
            // events
            add(EventDetailRow(EventDetailRow.RowType.HEADER, event = event))
            add(EventDetailRow(EventDetailRow.RowType.DATE, event = event))
            add(EventDetailRow(EventDetailRow.RowType.PLACE, event = event))
            add(EventDetailRow(EventDetailRow.RowType.CONTENTS, event = event))

            // speakers
            add(EventDetailRow(EventDetailRow.RowType.TITLE, title = context.getString(R.string.speaker), event = event))
            // Each speaker contributes its user; a null speaker list still leaves the speaker
            // title row in place.
            event.speakers?.forEach {
                add(EventDetailRow(EventDetailRow.RowType.USER, user = it.user))
            }

            // participants
            if (showParticipants(event)) {
                add(EventDetailRow(EventDetailRow.RowType.DIVIDER))
                add(EventDetailRow(EventDetailRow.RowType.TITLE, title = context.getString(R.string.participants), event = event))
                event.participants?.forEach {
                    add(EventDetailRow(EventDetailRow.RowType.USER, user = it))
                }
                add(EventDetailRow(EventDetailRow.RowType.SEE_MORE, value = SeeMoreType.PARTICIPANTS, event = event))
            }

            // cancellation
            if (event.isApplicant && !event.isArchived && !event.isOwnEvent(manager)) {
                add(EventDetailRow(type = EventDetailRow.RowType.CANCELLATION, event = event))
            }
        }
        // A full data-set notification redraws every row, since the appended rows are not reported
        // as a range.
        notifyDataSetChanged()
    }

    /**
     * Empties the rows without notifying the RecyclerView; the next addEvents or showGenericError
     * call sends the change notification.
     */
    fun refreshEvents() {
        rows.clear()
    }

    /**
     * Appends after the existing rows, so the error shows below any event rows unless
     * refreshEvents ran first.
     */
    fun showGenericError(message: String) {
        rows.add(EventDetailRow(type = EventDetailRow.RowType.GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    /**
     * True when the current user is an academia user or owns the event, and the participant list
     * is neither null nor empty.
     */
    private fun showParticipants(event: Event): Boolean {
        return (manager.isAcademiaUser() || event.isOwnEvent(manager))
            && event.participants.isNotNullEmpty()
    }
}
