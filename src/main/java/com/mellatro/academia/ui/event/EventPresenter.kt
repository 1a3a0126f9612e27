/*
 * Shows one event in a list and builds a footer of application, lottery, waiting-list and ticket
 * controls from the event's footer type. initList must run first, because it creates the adapter
 * that every later call uses. getEvents renders the event given at construction, while refresh
 * fetches it again by id through the event facade and renders the result. Adapter callbacks send
 * taps to other screens, external apps and the tracker. initFooter picks a branch per footer type,
 * two helpers fill the capacity views, and a final check hides both footer buttons on the user's
 * own event.
 */
package com.mellatro.academia.ui.event

import android.content.Context
import android.util.TypedValue
import androidx.recyclerview.widget.RecyclerView
import com.mellatro.academia.R
import com.mellatro.academia.extension.UriParams
import com.mellatro.academia.extension.convCustomScheme
import com.mellatro.academia.extension.format
import com.mellatro.academia.extension.formatEventLotteryApplicationDueDate
import com.mellatro.academia.extension.goto_
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.start
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.Shareable
import com.mellatro.academia.params.Constants
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.event.data.EventFooterType
import com.mellatro.academia.ui.eventapplication.EventApplyActivity
import com.mellatro.academia.ui.eventcancellation.EventCancelActivity
import com.mellatro.academia.ui.participantslist.ParticipantsListActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.ui.ticket.TicketActivity
import com.mellatro.academia.usecase.EventFacade
import com.mellatro.academia.usecase.ExternalAppFacade
import com.mellatro.academia.usecase.ShareFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.tracking.log.TapButton
import com.mellatro.academia.util.tracking.log.param.ButtonLabel
import com.mellatro.academia.util.tracking.log.param.Display
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_event.*
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class EventPresenter(
    val view: EventFragment,
    private val event: Event?
) : EventContract.Presenter {

    /**
     * Every `by instance()` dependency below is resolved through this container, which is obtained
     * from the fragment.
     */
    override val kodein by kodein(view)
    private val eventFacade: EventFacade by instance()
    private val shareFacade: ShareFacade by instance()
    private val trackerFacade: TrackerFacade by instance()
    val externalAppFacade: ExternalAppFacade by instance()
    private val manager: AcademiaUserManager by instance()
    val uriParams: UriParams by instance()
    private val context: Context by instance()
    private val parser by instance<JsonParser>()
    /**
     * Assigned only in initList. showGenericError, getEvents and refresh read it, so calling them
     * before initList throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: EventAdapter

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {

    }

    override fun showGenericError(message: String) {
        adapter.showGenericError(message)
    }

    override fun initList() {
        view.list.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        view.list.layoutManager = NoInitScrollLinearLayoutManager(context)
        adapter = EventAdapter(context).apply {
            setOpenParticipantsClickCallback {
                // Reads the event passed to the constructor. If that event is null, the tap does
                // nothing.
                event?.let { ParticipantsListActivity.start(view, it) }
            }
            setMapClickCallback { latLng, label ->
                externalAppFacade.launchMap(view, latLng, label)
                // When the constructor event is null, the tap is tracked with id 0.
                trackerFacade.send(TapButton(Display.EVENT, ButtonLabel.EVENT_MAP, event?.id ?: 0L))
            }
            setUserClickCallback { user, _ ->
                ProfileActivity.start(view, user, null)
            }
            // This lambda parameter shadows the event field, so the adapter's own event is opened,
            // not the constructor one.
            setCancellationClickCallback { event ->
                EventCancelActivity.start(view, event)
            }
            setAddCalendarCallback { event ->
                addCalendar(event)
                trackerFacade.send(TapButton(Display.EVENT, ButtonLabel.ADD_CALENDAR, event.id))
            }
            // If convCustomScheme gives null, the original uri is handed to an external app
            // unchanged.
            setOnExternalCallback { uri ->
                val customUri = uri.convCustomScheme()
                if(customUri == null) {
                    externalAppFacade.launch(view, uri)
                } else {
                    // Falls back to opening the converted uri externally when in-app routing fails
                    customUri.goto_(uriParams, view) {
                        externalAppFacade.launch(view, customUri)
                    }
                }
            }
        }
        view.list.adapter = adapter
    }

    /**
     * Does nothing when the constructor event is null. Otherwise the footer is built from that
     * same event.
     */
    override fun getEvents() {
        event?.let {
            adapter.addEvents(it)
            initFooter(event)
        }
    }

    override fun refresh() {
        // With no constructor event, the method returns before touching the progress indicator or
        // the adapter.
        val id = event?.id ?: return
        view.hideProgress()
        adapter.refreshEvents()
        // The subscription is bound to the fragment's lifecycle, so it is disposed when that
        // lifecycle ends. On success the fetched event is rendered and the footer is rebuilt from
        // it. The footer click handlers still read the constructor event through this.event, so
        // they use it, not the fetched copy.
        eventFacade.get(id)
            .bindToLifecycle(view)
            .withProgress(view)
            .subscribeBy(
                onError = { view.onFailedToGetEvent(it.toHttpError(parser)) },
                onSuccess = {
                    adapter.addEvents(it)
                    initFooter(it)
                }
            )
    }

    /**
     * Used by the APPLICABLE and WAITING_APPLICABLE branches. Either the applicant count is shown
     * with a capacity line, or capacity is shown alone at 22sp.
     */
    private fun initApplicableFooter(event: Event) {
        view.showTicketButton.gone()
        if (event.needShowApplicationCount) {
            view.applicationCount.show()
            view.capacityText.show()
            view.capacity.gone()
            view.applicationCount.text = event.applicationStats?.applicants.toString()
            view.capacityText.text = context.getString(R.string.capacity, event.applicationStats?.capacity)
        } else {
            view.capacity.show()
            view.applicationCount.hide()
            view.capacityText.hide()
            view.capacity.text = context.getString(R.string.capacity_only, event.applicationStats?.capacity)
            view.capacity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22F)
        }
        // Runs after both branches, so the count and capacity texts are set even while their views
        // are hidden.
        view.applicationCount.text = event.applicationStats?.applicants.toString()
        view.capacityText.text = context.getString(R.string.capacity, event.applicationStats?.capacity)
        // Users for whom isAcademiaUser is false get no reaction on tap.
        view.eventApplicationButton.setOnNotTwiceClickListener {
            // Only academia users can apply. A null event, null forms or an empty form list passes
            // null.
            if (manager.isAcademiaUser()) EventApplyActivity.start(view, this.event, this.event?.forms?.firstOrNull(), Constants.REQUEST_CODE_APPLICATION)
        }
    }

    /**
     * Used by the LOTABLE and WAITING_LOTTERY branches. Capacity is always shown alone here, at
     * 16sp, smaller than in the applicable footer.
     */
    private fun initLotteryFooter(event: Event) {
        view.showTicketButton.gone()
        view.capacity.show()
        view.applicationCount.hide()
        view.capacityText.hide()
        view.capacity.text = context.getString(R.string.capacity_only, event.applicationStats?.capacity)
        view.capacity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        view.applicationCount.text = event.applicationStats?.applicants.toString()
        view.capacityText.text = context.getString(R.string.capacity, event.applicationStats?.capacity)
        // Opens the same application screen as the applicable footer, with the first form of the
        // constructor event. Only academia users get a reaction.
        view.eventApplicationButton.setOnNotTwiceClickListener {
            if (manager.isAcademiaUser()) EventApplyActivity.start(view, this.event, this.event?.forms?.firstOrNull(), Constants.REQUEST_CODE_APPLICATION)
        }
    }

    override fun share(event: Event) {
        // shareFacade is called directly as a function, with a Shareable built from the event.
        shareFacade(view, Shareable.from(event))
    }

    private fun addCalendar(event: Event) {
        event.calendar.start(view)
    }

    /**
     * Each branch sets only the views it names. Any view it leaves alone keeps its state from an
     * earlier call, for example after refresh.
     */
    private fun initFooter(event: Event) {
        when (event.footerType) {
            EventFooterType.APPLICABLE -> {
                initApplicableFooter(event)
                view.waitingListText.gone()
                view.eventApplicationButton.show()
                view.eventApplicationButton.text = context.getString(R.string.do_application)
                view.showTicketButton.gone()
            }
            EventFooterType.LOTABLE -> {
                initLotteryFooter(event)
                view.waitingListText.show()
                // The due date comes from the first form. With no forms or no due date, null is
                // passed to the format string.
                view.waitingListText.text = context.getString(R.string.lottery_application_due_format, event.forms?.firstOrNull()?.dueDate?.formatEventLotteryApplicationDueDate())
                view.eventApplicationButton.text = context.getString(R.string.do_lottery)
            }
            EventFooterType.WAITING_CANCEL -> {
                view.eventApplicationButton.gone()
                view.showTicketButton.show()
                // Shown disabled, as a status label that carries the user's waiting-list rank.
                view.showTicketButton.isEnabled = false
                view.showTicketButton.text = context.getString(R.string.waiting_list_info, event.application?.rank?.format())
            }
            EventFooterType.TICKET -> {
                view.eventApplicationButton.gone()
                view.showTicketButton.show()
                // Opens the ticket of the constructor event. If that event is null, the tap does
                // nothing.
                view.showTicketButton.setOnNotTwiceClickListener {
                    this.event?.let {
                        TicketActivity.start(view, it)
                    }
                }
            }
            EventFooterType.WAITING_APPLICABLE -> {
                initApplicableFooter(event)
                view.waitingListText.show()
                view.waitingListText.text = context.getString(R.string.waiting_list_count, event.applicationStats?.waitings)
                view.eventApplicationButton.text = context.getString(R.string.waiting_list_apply)
            }
            EventFooterType.OVER -> {
                view.eventApplicationButton.gone()
                view.showTicketButton.show()
                // Unlike the other branches, this one reads the string through the fragment
                // instead of the injected context.
                view.showTicketButton.text = view.getString(R.string.application_deadline)
                view.showTicketButton.isEnabled = false
            }
            EventFooterType.GONE -> {
                view.eventApplicationButton.gone()
                view.showTicketButton.gone()
            }
            // The apply button keeps the lottery footer's click listener, but it is disabled, so
            // taps do not reach it.
            EventFooterType.WAITING_LOTTERY -> {
                initLotteryFooter(event)
                view.waitingListText.show()
                view.waitingListText.text = context.getString(R.string.lottery_announcement_due_format, event.forms?.firstOrNull()?.dueDate?.formatEventLotteryApplicationDueDate())
                view.eventApplicationButton.text = context.getString(R.string.waiting_lots)
                view.eventApplicationButton.isEnabled = false
            }
        }
        // Runs after the when, so on the user's own event it overrides every branch and hides both
        // buttons.
        if (event.isOwnEvent(manager)) {
            view.showTicketButton.gone()
            view.eventApplicationButton.hide()
        }
    }
}
