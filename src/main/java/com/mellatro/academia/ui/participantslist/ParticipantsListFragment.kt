/*
 * Shows the participants of one event as a paged list with a toolbar and a progress indicator. On
 * view creation the fragment restores its saved state, takes the event id from the arguments or
 * from that state, builds the presenter and the list, and then requests the first page. The
 * presenter reports back through onUpdateParticipantsList and onFailed. The adapter's load-more
 * callback asks for later pages with the same event id. The presenter observes this fragment's
 * lifecycle registry, so its requests end with the view.
 */
package com.mellatro.academia.ui.participantslist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.profile.ProfileActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_participants_list.*
import org.kodein.di.android.support.kodein

class ParticipantsListFragment : RxFragment(),
    Pikkel by PikkelDelegate(), ErrorHandler by ErrorHandlerDelegate(),
    ParticipantsListContract.View, Scrollable {

    companion object {
        private const val KEY_EVENT = "event"

        /**
         * A null event is stored as is; it later gives an event id of 0, for which the presenter
         * sends no request.
         */
        fun create(event: Event?): ParticipantsListFragment {
            val args = Bundle()
                .apply {
                    putParcelable(KEY_EVENT, event)
                }

            return ParticipantsListFragment()
                .also { it.arguments = args }
        }
    }

    /**
     * The presenter reads this container through its view to resolve its own dependencies.
     */
    override val kodein by kodein()

    private var registry: LifecycleRegistry? = null

    /**
     * Kept by the state delegate, so it is written in onSaveInstanceState and read back by
     * restoreInstanceState.
     */
    private var event: Event? by state(null)
    /**
     * 0 stands for no event and is never sent to the facade.
     */
    private var eventId: Long = 0

    private lateinit var presenter: ParticipantsListContract.Presenter
    private lateinit var adapter: ParticipantsListAdapter

    /**
     * Caches the registry on the first call, so every later call returns the same instance that
     * observers were added to.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (registry == null) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when there is no container to inflate into.
        return container?.inflate(R.layout.fragment_participants_list)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before initArgument, which relies on the event already being restored when
        // there is saved state.
        restoreInstanceState(savedInstanceState)

        initArgument(savedInstanceState)

        initPresenter()
        initUIComponents()

        // A default PageRequestParam asks for the first page; later pages come from the adapter's
        // load-more callback.
        presenter.fetchParticipants(eventId, PageRequestParam())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    /**
     * The retry action always reloads from the first page, not from the page that failed.
     */
    override fun onFailed(error: HttpErrorResponse) {
        showError(
            container,
            error,
            { adapter.showGenericError(it) },
            { presenter.fetchParticipants(eventId, PageRequestParam()) }
        )
    }

    override fun onUpdateParticipantsList(list: Paginatable<User>) {
        // A null or empty page leaves the adapter unchanged.
        if (list.models.isNullOrEmpty()) return
        adapter.addParticipants(list)
    }

    override fun showProgress() {
        progress.show()
    }

    override fun hideProgress() {
        progress.hide()
    }

    override fun moveToTop() {
        list.moveToTop()
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            event = arguments?.getParcelable<Event>(KEY_EVENT)
        }
        // The event is kept in the saved state, so the id is derived from it every time
        eventId = event?.id ?: 0
    }

    private fun initPresenter() {
        presenter = ParticipantsListPresenter(this)
    }

    private fun initUIComponents() {
        adapter = ParticipantsListAdapter(requireContext())
            .apply {
                // The adapter supplies the page number, so paging continues for the same event.
                setOnLoadMoreCallback { page ->
                    presenter.fetchParticipants(eventId, PageRequestParam(page))
                }
                setUserClickCallback { user, view ->
                    ProfileActivity.start(this@ParticipantsListFragment, user, view)
                }
            }

        with(list) {
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
        }
        list.adapter = adapter

        with(toolbar) {
            showBackButton { activity?.onBackPressed() }
            setTitle(getString(R.string.participants_list_title))
        }
    }
}
