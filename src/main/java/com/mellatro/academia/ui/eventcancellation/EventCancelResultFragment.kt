/*
 * Shows the outcome of an event cancellation. The event passed in through the arguments is kept in
 * saved state along with its id, and a presenter reloads it by that id and hands it back through
 * the View callbacks. onViewCreated restores state, reads the arguments, and builds the presenter
 * and the list before it calls getEvent, so the adapter exists before any result or error reaches
 * it. Progress, error retry, and the back and agreement buttons are all wired to this one screen.
 */
package com.mellatro.academia.ui.eventcancellation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment

import kotlinx.android.synthetic.main.fragment_event_cancel_result.*

import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class EventCancelResultFragment : RxFragment(), ErrorHandler by ErrorHandlerDelegate(), Pikkel by PikkelDelegate(), EventCancelResultContract.View {

    override val kodein: Kodein by kodein()

    companion object {
        private const val KEY_EVENT = "event"

        fun create(event: Event?): EventCancelResultFragment {
            return EventCancelResultFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_EVENT, event)
                }
            }
        }
    }

    /**
     * Both fields are persisted through the Pikkel state delegate, so after recreation they come
     * from the saved bundle instead of the arguments.
     */
    private var eventId: Long by state(0L)
    private var event: Event? by state<Event?>(null)
    private val manager: AcademiaUserManager by instance()
    private lateinit var presenter: EventCancelResultContract.Presenter
    private lateinit var adapter: EventCancelResultAdapter
    private lateinit var registry: LifecycleRegistry

    override fun getLifecycle(): LifecycleRegistry {
        // Caches the framework lifecycle as a LifecycleRegistry on first access; bindLifecycle
        // adds the presenter to this same registry as an observer.
        if (!::registry.isInitialized) registry = super.getLifecycle() as LifecycleRegistry
        return registry
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return container?.inflate(R.layout.fragment_event_cancel_result, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initArgument: on recreation, eventId and event are restored here, and
        // initArgument then leaves them untouched.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initPresenter()
        initUIComponents()
        // Called after initUIComponents because onGetEvent and onFailed both use the adapter.
        presenter.getEvent(eventId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onFailed(error: HttpErrorResponse) {
        // Passes the error to the shared error handler with two lambdas: one hands a message to
        // the adapter's generic error display, and the other retries the load with the same
        // eventId.
        showError(
            container,
            error,
            { adapter.showGenericError(it) },
            { presenter.getEvent(eventId) }
        )
    }

    override fun onGetEvent(event: Event) {
        // Stored in saved state so that a recreated fragment still holds the last loaded event.
        this.event = event
        adapter.initEvent(event)
    }

    override fun showProgress() {
        progress.show()
    }

    override fun hideProgress() {
        progress.hide()
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        // Runs only on first creation; when a saved bundle exists, the restored values are kept. A
        // missing event leaves eventId at 0L, so create(null) ends in getEvent(0L).
        if (savedInstanceState == null) {
            val bundle = arguments
            if (bundle != null) {
                event = bundle.getParcelable(KEY_EVENT)
                eventId = event?.id ?: 0L
            }
        }
    }

    private fun initPresenter() {
        presenter = EventCancelResultPresenter(this)
    }

    private fun initUIComponents() {
        adapter = EventCancelResultAdapter(requireContext())
        list.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            adapter = this@EventCancelResultFragment.adapter
        }
        toolbar.run {
            showBackButton { activity?.onBackPressed() }
            setTitle(getString(R.string.cancel_complete))
        }
        // Opens TopActivity for manager.self from this fragment, passing true as the third
        // argument.
        agreementButton.setOnClickListener {
            TopActivity.start(this@EventCancelResultFragment, manager.self, true)
        }
    }
}
