/*
 * Shows a list of events in a RecyclerView, loaded through EventListPresenter, which reports back
 * through the EventListContract.View callbacks. For non-archived lists it fetches reserved events
 * first and, once they arrive, switches targetType to SCHEDULED and fetches those into the same
 * adapter. Archived lists fetch only the archived type. targetType is the shared state that tells
 * onUpdateEventList which section a result fills and which type load-more asks for. onViewCreated
 * restores state and arguments, then builds the presenter and adapter, and only then fetches,
 * because the callbacks use both.
 */
package com.mellatro.academia.ui.eventlist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.mellatro.academia.params.EventListParamType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.eventlist.data.EventListType
import com.trello.rxlifecycle3.components.support.RxFragment
import onactivityresult.ActivityResult
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein

class EventListFragment : RxFragment(), Pikkel by PikkelDelegate(), ErrorHandler by ErrorHandlerDelegate(),
    EventListContract.View,
    Scrollable {

    companion object {

        private const val KEY_TYPE = "type"

        /**
         * The type travels as its ordinal and is read back through EventListType.of, so the order
         * of the enum constants is part of the argument format.
         */
        fun create(type: EventListType): EventListFragment {
            return EventListFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_TYPE, type.ordinal)
                }
            }
        }
    }

    override val kodein: Kodein by kodein()

    /**
     * Kept as Pikkel state, so it survives recreation through saveInstanceState and
     * restoreInstanceState, while arguments are read only on a fresh start.
     */
    private var type: EventListType? by state(null)

    private lateinit var adapter: EventListAdapter

    private lateinit var presenter: EventListContract.Presenter

    /**
     * Starts as RESERVED, becomes SCHEDULED after the reserved result arrives, and onRefresh
     * resets it to RESERVED.
     */
    private var targetType: EventListParamType = EventListParamType.RESERVED

    private lateinit var registry: LifecycleRegistry

    // The registry is created on first access.
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            // The cast assumes the superclass lifecycle is a LifecycleRegistry, and the result is
            // cached for later calls.
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        container?.inflate(R.layout.fragment_event_list)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)
        initPresenter()
        initUIComponents()

        fetchTargetEvent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The presenter receives the result, so it has to be set up by initPresenter before this
        // runs.
        ActivityResult.onResult(requestCode, resultCode, data).into(presenter)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onFailed(error: HttpErrorResponse) {
        val container = view?.findViewById(R.id.container) as ConstraintLayout
        // Retrying calls fetchTargetEvent with the current targetType, so a failure while loading
        // scheduled events retries the scheduled request, not the reserved one.
        showError(
            container, error,
            { adapter.showGenericError(it) },
            { fetchTargetEvent() }
        )
    }

    override fun onUpdateEventList(list: Paginatable<Event>) {
        // For example, a first reserved result with three events and prev null is added as a first
        // page, then SCHEDULED is fetched. An empty reserved result still moves on to the
        // scheduled fetch. Later scheduled pages take the else branch, where prev == null marks a
        // first page.
        if (targetType == EventListParamType.RESERVED) {
            if (list.models?.isNotEmpty() == true) {
                adapter.addEvents(targetType, list, list.prev == null)
            }
            targetType = EventListParamType.SCHEDULED
            presenter.fetchEvent(targetType)
        } else {
            if (list.models?.isNotEmpty() == true) {
                adapter.addEvents(targetType, list, list.prev == null)
            }
        }
    }

    override fun onRefresh() {
        // Clearing the adapter and resetting to RESERVED restarts the two-step load. For archived
        // lists, fetchTargetEvent sets targetType to ARCHIVED again.
        adapter.clear()
        targetType = EventListParamType.RESERVED
        fetchTargetEvent()
    }

    override fun showProgress() {
        // The spinner appears only while the list is empty, so loading later pages does not cover
        // rows already shown.
        if (adapter.size() == 0) {
            val progress = view?.findViewById(R.id.progress) as ProgressBar
            progress.show()
        }
    }

    override fun hideProgress() {
        val progress = view?.findViewById(R.id.progress) as ProgressBar
        progress.hide()
    }

    override fun moveToTop() {
        val recyclerView = view?.findViewById(R.id.list) as RecyclerView
        recyclerView.moveToTop()
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        savedInstanceState ?: run {
            // Without arguments, ordinal 0 is used.
            type = EventListType.of(arguments?.getInt(KEY_TYPE) ?: 0)
        }
    }

    private fun initPresenter() {
        presenter = EventListPresenter(this)
    }

    private fun initUIComponents() {
        adapter = EventListAdapter(requireContext()).apply {
            setEventClickCallback { event, _ ->
                EventActivity.start(this@EventListFragment, event)
            }
            setOnLoadMoreCallback {
                // The adapter supplies the page value, and the request uses whatever targetType is
                // current when the user scrolls.
                presenter.fetchEvent(targetType, PageRequestParam(it))
            }
            setArchiveLinkClickCallback {
                EventListActivity.start(this@EventListFragment, EventListType.ARCHIVED)
            }
        }
        with(view?.findViewById(R.id.list) as RecyclerView) {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            adapter = this@EventListFragment.adapter
        }
        val acToolbar = (view?.findViewById(R.id.toolbar) as AcToolbar)
        acToolbar.showBackButton {
            activity?.onBackPressed()
        }
        acToolbar.setTitle(getString(R.string.eventTitle))
    }

    private fun fetchTargetEvent() {
        // Archived lists are requested without a page parameter. Every other list asks for the
        // current targetType with a limit of 200.
        if (type == EventListType.ARCHIVED) {
            targetType = EventListParamType.ARCHIVED
            presenter.fetchEvent(EventListParamType.ARCHIVED)
        } else {
            presenter.fetchEvent(
                targetType,
                PageRequestParam(limit = 200)
            )
        }
    }
}
