/*
 * Builds a user's profile screen as a RecyclerView list: one profile header row, then, when the
 * profile has participated events, a title row, up to three event rows and, when the cap is
 * reached, a "view all" link row, plus optional error rows. initList rebuilds the backing row list
 * and showGenericError appends to it, each followed by a full refresh. getItemViewType hands out
 * each row's RowType ordinal, which onCreateViewHolder maps back through RowType.of to pick a
 * holder class. The two click callbacks are read only when a click happens, so they may be
 * registered before or after binding.
 */
package com.mellatro.academia.ui.profile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.formatYmdWeekJp
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.load
import com.mellatro.academia.extension.loadCircle
import com.mellatro.academia.extension.loadWithNoCache
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.User
import com.mellatro.academia.model.UserProfile
import com.mellatro.academia.ui.common.view.GenericErrorViewHolder
import com.mellatro.academia.ui.profile.data.ProfileRow
import com.mellatro.academia.ui.profile.data.ProfileRow.RowType
import com.mellatro.academia.ui.profile.data.ProfileRow.RowType.EVENT
import com.mellatro.academia.ui.profile.data.ProfileRow.RowType.GENERIC_ERROR
import com.mellatro.academia.ui.profile.data.ProfileRow.RowType.PARTICIPATED_EVENT
import com.mellatro.academia.ui.profile.data.ProfileRow.RowType.PARTICIPATED_EVENT_TITLE
import com.mellatro.academia.ui.profile.data.ProfileRow.RowType.PROFILE
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.usecase.ImageFacade.AttributeData
import com.mellatro.academia.util.user.AcademiaUserManager
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_event_link.*
import kotlinx.android.synthetic.main.row_event_list_archive.*
import kotlinx.android.synthetic.main.row_profile.*
import kotlinx.android.synthetic.main.row_profile_event_title.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class ProfileAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    KodeinAware {
    /**
     * The Kodein container is taken from the constructor's context, and the two `by instance()`
     * fields below are resolved lazily from it on first use.
     */
    override val kodein by kodein(context)
    /**
     * Index in this list equals adapter position; only initList and showGenericError change it.
     */
    private val rows = arrayListOf<ProfileRow>()

    private val imageFacade: ImageFacade by instance()

    private val manager: AcademiaUserManager by instance()

    /**
     * Both callbacks stay null until their setters run, and a click while null does nothing.
     */
    private var eventClick: ((Event, List<View>) -> Unit)? = null
    private var participatedEventsClick: (() -> Unit)? = null

    /**
     * viewType is always a RowType ordinal produced by getItemViewType, so the when needs no else
     * branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (RowType.of(viewType)) {
            PROFILE -> ProfileViewHolder(parent.inflate(R.layout.row_profile))
            PARTICIPATED_EVENT_TITLE -> TitleViewHolder(parent.inflate(R.layout.row_profile_event_title))
            PARTICIPATED_EVENT -> ParticipatedEventsViewHolder(parent.inflate(R.layout.row_event_link))
            EVENT -> EventScheduleArchiveViewHolder(parent.inflate(R.layout.row_event_list_archive))
            GENERIC_ERROR -> GenericErrorViewHolder(parent.inflate(R.layout.row_generic_error))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // Each cast relies on onCreateViewHolder having built the holder from this same row's
        // type.
        when (row.type) {
            PROFILE -> {
                // The profile text starts expanded only when no other rows follow it
                val hasListItemRow = rows.firstOrNull { it.type != PROFILE } != null
                (holder as ProfileViewHolder).bind(row, !hasListItemRow)
            }
            PARTICIPATED_EVENT_TITLE -> (holder as TitleViewHolder).bind()
            PARTICIPATED_EVENT -> (holder as ParticipatedEventsViewHolder).bind()
            EVENT -> (holder as EventScheduleArchiveViewHolder).bind(row)
            GENERIC_ERROR -> (holder as GenericErrorViewHolder).bind(row.genericErrorMessage)
        }
    }

    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun getItemCount(): Int = rows.size

    fun setEventClickCallback(callback: (Event, List<View>) -> Unit) {
        eventClick = callback
    }

    fun setParticipatedEventsClickCallback(callback: () -> Unit) {
        participatedEventsClick = callback
    }

    /**
     * Clears before adding, so repeated calls replace rather than append. Worked example: 5 events
     * give profile, title, 3 events and link (6 rows); 2 events give profile, title and 2 events
     * (4 rows); a null or empty list gives only the profile row.
     */
    fun initList(userProfile: UserProfile, user: User, iconPath: String, coverPath: String) {
        rows.clear()
        rows.add(ProfileRow(PROFILE, userProfile, iconPath, coverPath, user))

        userProfile.participatedEvents?.let {
            if (it.isNotEmpty()) {
                // Because the check is >=, exactly three events also produce the link row.
                if (it.size >= DISPLAY_EVENT_NUM) {
                    rows.add(ProfileRow(PARTICIPATED_EVENT_TITLE))
                    it.take(DISPLAY_EVENT_NUM).forEach { event ->
                        rows.add(ProfileRow(EVENT, event = event))
                    }
                    rows.add(ProfileRow(PARTICIPATED_EVENT))
                } else {
                    rows.add(ProfileRow(PARTICIPATED_EVENT_TITLE))
                    it.forEach { event ->
                        rows.add(ProfileRow(EVENT, event = event))
                    }
                }
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Appends after any existing rows without clearing, so each call adds another error row; it
     * also counts as a non-profile row, which stops the profile text from starting expanded.
     */
    fun showGenericError(message: String) {
        rows.add(ProfileRow(GENERIC_ERROR, genericErrorMessage = message))
        notifyDataSetChanged()
    }

    private inner class TitleViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
            eventListTitle.text = context.getString(R.string.participatedEventTitle)
        }
    }

    private inner class ProfileViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(row: ProfileRow, checkedNext: Boolean) {
            // A row without a profile returns before any view is touched.
            val profile = row.profile ?: return
            if (row.coverPath.isNotEmpty()) {
                cover.show()

                val uid = manager.self.uid
                // A null row.user never equals the signed-in uid, so it takes the cached load
                // branch.
                if (row.user?.uid == uid) {
                    cover.loadWithNoCache(imageFacade, row.coverPath)
                } else {
                    cover.load(imageFacade, row.coverPath)
                }
            } else {
                cover.gone()
            }

            userIcon.loadCircle(
                imageFacade,
                row.iconPath,
                AttributeData.ofUser()
            )

            userName.text = profile.displayName

            if (profile.realTitle.isNotEmpty()) {
                post.show()
                post.text = profile.realTitle
            } else {
                post.gone()
            }

            // Null or blank profile text hides the divider together with the expandable text.
            if (profile.profile.isNullOrBlank()) {
                divider.gone()
                expandCollapseText.gone()
            } else {
                divider.show()
                expandCollapseText.show()
                expandCollapseText.findViewById<TextView>(R.id.expandableText).text = profile.profile
                // initExpand runs only when checkedNext is true, meaning the profile is the only
                // kind of row present.
                if (checkedNext) expandCollapseText.initExpand()
            }
        }
    }

    inner class EventScheduleArchiveViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(row: ProfileRow) {
            // Every event field is read null-safely, so an EVENT row whose event is null binds
            // null text rather than failing.
            archiveTitle.text = row.event?.title
            archiveThumbnail.load(imageFacade, row.event?.coverImageUrl)
            archiveSpeaker.text = row.event?.speakerStr
            archiveStartDate.text = row.event?.startDate?.formatYmdWeekJp()

            // The listener is replaced on each bind, so a recycled holder reports the event of the
            // row it was last bound to, always with an empty view list.
            archiveContainer.setOnNotTwiceClickListener {
                row.event?.let { event ->
                    eventClick?.invoke(event, listOf())
                }
            }
        }
    }

    inner class ParticipatedEventsViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind() {
            archiveLinkTitle.text = context.getString(R.string.viewAll)
            // Each click here only invokes the registered callback; the adapter does not change
            // its rows in response.
            archiveLinkContainer.setOnNotTwiceClickListener {
                participatedEventsClick?.invoke()
            }
        }
    }

    companion object {
        /**
         * Caps how many event rows initList adds and is also the count at which the link row
         * appears.
         */
        private const val DISPLAY_EVENT_NUM = 3
    }
}
