/*
 * Shows the current user's reserved and participated events in one list, opening event details or
 * a ticket screen on tap. Once its view exists it builds a presenter, wires the adapter and
 * toolbar, then asks the presenter to load. Results return through onUpdateEventList into the
 * adapter.
 */
package com.mellatro.academia.ui.eventlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.event.EventActivity
import com.mellatro.academia.ui.ticket.TicketActivity
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_my_event_list.*
import org.kodein.di.android.support.kodein

class MyEventListFragment :
        RxFragment(),
        Pikkel by PikkelDelegate(),
        MyEventListContract.View,
        Scrollable {

    companion object {
        fun create() = MyEventListFragment()
    }
    private lateinit var registry: LifecycleRegistry
    private lateinit var adapter: MyEventListAdapter
    private lateinit var presenter: MyEventListContract.Presenter

    /**
     * Caches the superclass lifecycle as a LifecycleRegistry on first call so later calls return
     * the same object; the cast throws if that lifecycle is another Lifecycle type.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override val kodein by kodein()

    /**
     * With no container, null is returned, so the framework skips onViewCreated and no load
     * starts.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflate(R.layout.fragment_my_event_list)
    }

    /**
     * The adapter must exist before fetchTargetEvent, since onUpdateEventList writes to the
     * lateinit adapter and would throw if results arrived first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        restoreInstanceState(savedInstanceState)
        initPresenter()
        initUIComponents()
        fetchTargetEvent()
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onUpdateEventList(
            pair: Pair<Paginatable<Event>, Paginatable<Event>>
    ) {
        // Empty or null lists on both sides show the empty message, yet addEvents still runs; e.g.
        // reserved with no models and participated with null models gives the message plus an
        // empty add.
        if (pair.first.models.isNullOrEmpty() &&
                pair.second.models.isNullOrEmpty()) {
            adapter.showGenericError(getString(R.string.eventEmpty))
        }
        adapter.addEvents(pair)
    }

    override fun moveToTop() {
        list.moveToTop()
    }

    private fun initPresenter() {
        presenter = MyEventListPresenter(this)
    }

    private fun initUIComponents() {
        adapter = MyEventListAdapter(requireContext()).apply {
            // Only the tapped event is passed on; the second callback argument is ignored.
            this.setEventClickCallback { event, _ ->
                EventActivity.start(this@MyEventListFragment, event)
            }
            this.setQrClickCallback { event, _ ->
                TicketActivity.start(this@MyEventListFragment, event)
            }
        }

        list.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            // The qualified reference is needed because a bare adapter inside apply would name the
            // list's own property, assigning it to itself.
            adapter = this@MyEventListFragment.adapter
        }

        toolbar.showBackButton {
            // Activity is null once the fragment is detached, so the tap then does nothing.
            activity?.onBackPressed()
        }
    }

    private fun fetchTargetEvent() {
        presenter.fetchEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onFailed(error: HttpErrorResponse) {

    }

    override fun showProgress() {

    }

    override fun hideProgress() {

    }
}
