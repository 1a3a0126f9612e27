/*
 * Shows a paged list of the events a given user took part in, driven by a presenter that calls
 * back into this view. The user comes from the fragment arguments on first creation and is kept
 * across recreation through Pikkel state. onViewCreated restores that state, builds the presenter,
 * wires the adapter and list, and then requests the first page. Each page the presenter returns
 * goes to onUpdateEventList, which appends it to the adapter, and the adapter's load-more callback
 * asks the presenter for further pages.
 */
package com.mellatro.academia.ui.eventlist.participated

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
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.event.EventActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import org.kodein.di.android.support.kodein

/**
 * 参加イベントリスト Fragment
 */
class ParticipatedEventListFragment : RxFragment(), Pikkel by PikkelDelegate(),
    ParticipatedEventListContract.View, Scrollable {
    companion object {
        private const val KEY_USER = "user"

        /**
         * The user is stored as a parcelable argument so initArguments can read it back when the
         * view is first created.
         */
        fun create(user: User): ParticipatedEventListFragment {
            val fragment = ParticipatedEventListFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_USER, user)
            fragment.arguments = bundle
            return fragment
        }
    }

    override val kodein by kodein()

    /**
     * A Pikkel-backed property: saveInstanceState writes it into the bundle and
     * restoreInstanceState reads it back; it starts as User.empty().
     */
    private var user by state(User.empty())

    private lateinit var adapter: ParticipatedEventListAdapter

    private lateinit var presenter: ParticipatedEventListContract.Presenter

    private lateinit var registry: LifecycleRegistry

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return container?.inflate(R.layout.fragment_participated_event_list)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring must come before initArguments, which only reads arguments when
        // savedInstanceState is null, so a recreated fragment keeps its saved user.
        restoreInstanceState(savedInstanceState)

        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()

        // Runs last because the presenter and the lateinit adapter must already exist when results
        // arrive in onUpdateEventList.
        fetchTargetEvent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The superclass lifecycle is cast once and cached, so later calls, including the presenter's
     * registration through bindLifecycle, return the same registry.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun showProgress() {}

    override fun hideProgress() {}

    override fun onFailed(error: HttpErrorResponse) {}

    private fun initArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A missing argument falls back to an empty user rather than failing.
            this.user = arguments?.getParcelable(KEY_USER) ?: User.empty()
        }
    }

    private fun initPresenter() {
        // The presenter's init block calls bindLifecycle, so getLifecycle must already work at
        // this point.
        presenter = ParticipatedEventListPresenter(this)
    }

    private fun initUIComponents() {
        adapter = ParticipatedEventListAdapter(requireContext()).apply {
            setEventClickCallback { event, _ ->
                EventActivity.start(this@ParticipatedEventListFragment, event)
            }
            setOnLoadMoreCallback {
                // The value the adapter passes is wrapped in PageRequestParam and sent with the
                // same user uid used for the first fetch.
                presenter.fetchEvent(user.uid, PageRequestParam(it))
            }
        }

        with(requireView().findViewById<RecyclerView>(R.id.list)) {
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            adapter = this@ParticipatedEventListFragment.adapter
        }

        with(requireView().findViewById<AcToolbar>(R.id.toolbar)) {
            showBackButton {
                this@ParticipatedEventListFragment.activity?.onBackPressed()
            }
        }
    }

    private fun fetchTargetEvent() {
        presenter.fetchEvent(user.uid)
    }

    override fun onUpdateEventList(list: Paginatable<Event>) {
        // A null or empty page returns early and leaves the rows already shown unchanged.
        if (list.models.isNullOrEmpty()) {
            return
        }

        // The third argument is true only when list.prev is null.
        adapter.addEvents(user, list, list.prev == null)
    }

    override fun moveToTop() {
        requireView().findViewById<RecyclerView>(R.id.list).moveToTop()
    }
}
