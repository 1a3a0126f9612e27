/*
 * Shows one event's details with an agreement button that asks for its cancellation. The event
 * comes in as a parcelable argument through create and is held in a Pikkel-backed state property
 * so it survives recreation. Once the view exists, the event is loaded into the list adapter.
 * Pressing the button hands the event to the presenter, which answers through the progress
 * methods, onFailed or onUpdateCancellation; the last opens the result screen with the same event.
 * The presenter is created before the UI is wired, because the button's click listener calls it.
 */
package com.mellatro.academia.ui.eventcancellation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hide
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.trello.rxlifecycle3.components.support.RxFragment
import org.kodein.di.Kodein
import org.kodein.di.android.support.closestKodein

class EventCancelFragment : RxFragment(), ErrorHandler by ErrorHandlerDelegate(), Pikkel by PikkelDelegate(), EventCancelContract.View {

    companion object {
        private const val KEY_EVENT = "event"

        /**
         * A null event is stored as is; initUIComponents then leaves the adapter empty and the
         * button's click does nothing.
         */
        fun create(event: Event?): EventCancelFragment {
            val fragment = EventCancelFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_EVENT, event)
            fragment.arguments = bundle
            return fragment
        }
    }

    override val kodein: Kodein by closestKodein()


    /**
     * Written by saveInstanceState and read back by restoreInstanceState, so after recreation it
     * comes from the saved bundle rather than from the arguments.
     */
    private var event: Event? by state(null)

    private lateinit var adapter: EventCancelAdapter
    private lateinit var presenter: EventCancelContract.Presenter
    private lateinit var registry: LifecycleRegistry

    /**
     * Caches the cast registry on the first call so later calls return the same instance; the
     * observers added in bindLifecycle attach to it.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) registry = super.getLifecycle() as LifecycleRegistry
        return registry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        container?.inflate(R.layout.fragment_event_cancel)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring must come first: initArgument reads the arguments only when there is no saved
        // bundle, so on recreation the restored event is kept.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initPresenter()
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }


    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The error is shown against the container layout, and the lambda forwards its argument to
        // the adapter's generic error display.
        showError(requireView().findViewById<ConstraintLayout>(R.id.container), error, { adapter.showGenericError(it) })
    }

    override fun onUpdateCancellation() {
        EventCancelResultActivity.start(this, event)
    }

    override fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).show()
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).hide()
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        if (savedInstanceState == null && arguments != null) {
            event = arguments!!.getParcelable(KEY_EVENT)
        }
    }

    private fun initPresenter() {
        presenter = EventCancelPresenter(this)
    }

    private fun initUIComponents() {
        adapter = EventCancelAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list).apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            this.adapter = this@EventCancelFragment.adapter
        }
        requireView().findViewById<AcToolbar>(R.id.toolbar).apply {
            showBackButton { activity?.onBackPressed() }
            setTitle(getString(R.string.confirm_cancellation))
        }
        initFooter()
        event?.let {
            adapter.initEvent(it)
        }
    }

    private fun initFooter() {
        // Hides the button only when the first form's cancellable flag is exactly false. A null
        // event, null forms, an empty list or a null flag keeps the button active. For example,
        // with empty forms firstOrNull gives null, null == false is false, and the listener is
        // set.
        if (event?.forms?.firstOrNull()?.cancellable == false) {
            requireView().findViewById<Button>(R.id.agreementButton).gone()
        } else {
            requireView().findViewById<Button>(R.id.agreementButton)
                .setOnClickListener {
                    // Reads the event at click time, so a null event makes the click a no-op.
                    event?.let {
                        presenter.eventCancellation(it)
                    }
                }
        }
    }

}
