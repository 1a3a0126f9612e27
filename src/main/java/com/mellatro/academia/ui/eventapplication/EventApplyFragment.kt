/*
 * Shows an event application confirmation screen. It reads an event and an application form from
 * its arguments, builds a list adapter, and asks the presenter to begin confirmation with their
 * ids. The presenter reports back through the View methods: the confirmation is handed to the
 * adapter, a commit opens the result screen, and a failure shows an error whose retry rebuilds the
 * adapter and asks again. Event, form, confirmation and ids are held in Pikkel state delegates, so
 * they are saved and restored with the instance state.
 */
package com.mellatro.academia.ui.eventapplication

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
import com.mellatro.academia.model.EventApplicationConfirmation
import com.mellatro.academia.model.EventApplicationForm
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.EventApplicationFormType
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_event_apply.*
import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein

class EventApplyFragment : RxFragment(),
        Pikkel by PikkelDelegate(),
        ErrorHandler by ErrorHandlerDelegate(),
        EventApplyContract.View {

    override val kodein: Kodein by kodein()

    /**
     * Values held by state(...) are only kept across recreation because onSaveInstanceState calls
     * saveInstanceState and onViewCreated calls restoreInstanceState.
     */
    private var event: Event? by state(null)
    private var form: EventApplicationForm? by state(null)
    private var confirmation: EventApplicationConfirmation? by state(null)

    private lateinit var adapter: EventApplyAdapter
    /**
     * Stays 0 when no event arrived in the arguments, and 0 is then still passed to beginConfirm.
     */
    private var eventId: Long by state(0L)
    private var formId: Long by state(0L)

    private lateinit var presenter: EventApplyContract.Presenter

    private lateinit var registry: LifecycleRegistry

    // The registry is created lazily because getLifecycle() may be called before field initialization completes
    override fun getLifecycle(): LifecycleRegistry {
        if (!::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflate(R.layout.fragment_event_apply)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters. Restoring first fills the state fields, so initArgument can skip the
        // arguments on recreation. The presenter and adapter must exist before beginConfirm,
        // because its callbacks use both.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initPresenter()
        initUIComponents()
        presenter.beginConfirm(eventId = eventId, formId = formId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    // EventApplyContract.View

    override fun bindLifecycle(observer: LifecycleObserver) {
        // lifecycle goes through the getLifecycle override, so presenter observers are attached to
        // this fragment's registry.
        lifecycle.addObserver(observer)
    }

    /**
     * showError gets two callbacks: one shows the message in the adapter, and the retry swaps in a
     * fresh adapter so old rows are dropped before the confirmation is requested again.
     */
    override fun onFailed(error: HttpErrorResponse) {
        showError(
                view = container,
                error = error,
                func = { message -> adapter.showGenericError(message) },
                retryCallback = {
                    adapter = EventApplyAdapter(requireContext())
                    list.adapter = adapter
                    presenter.beginConfirm(eventId = eventId, formId = formId)
                }
        )
    }

    override fun onUpdateBeginParchase(confirmation: EventApplicationConfirmation) {
        // If event or form is missing, the confirmation is not stored, so commitApplication will
        // also return without calling the presenter.
        val currentEvent = this.event ?: return
        val currentForm = this.form ?: return
        this.confirmation = confirmation
        adapter.initEvent(event = currentEvent, form = currentForm, confirmation = confirmation)
    }

    override fun onUpdateCommitParchase() {
        // event and form are passed as they are, which may be null.
        EventApplyResultActivity.start(this, event, form)
    }

    override fun showProgress() {
        progress.show()
    }

    override fun hideProgress() {
        progress.hide()
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        // On recreation the fields already hold restored values, including confirmation, which the
        // arguments never carry.
        if (savedInstanceState != null) return
        arguments?.let {
            event = it.getParcelable(KEY_EVENT)
            form = it.getParcelable(KEY_FORM)
            // For example, with no event parcel, eventId becomes 0; otherwise it copies the
            // event's id.
            eventId = event?.id ?: 0
            formId = form?.id ?: 0
        }
    }

    private fun initPresenter() {
        presenter = EventApplyPresenter(this)
    }

    private fun initUIComponents() {
        adapter = EventApplyAdapter(requireContext())
        list.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
        }
        list.adapter = adapter
        initToolBarAndFooter()
    }

    private fun initToolBarAndFooter() {
        // A null form or any other type leaves the layout's default button text and title, but the
        // back button and click listener below are still set.
        when (form?.type) {
            EventApplicationFormType.IMMEDIATE -> {
                // 直接申込
                val event = event ?: return
                // A full event switches both the button and the title to the waiting wording.
                if (event.isFullCapacity) {
                    // 定員に達している
                    agreementButton.text = getString(R.string.event_apply_button_waiting)
                    toolbar.setTitle(getString(R.string.event_apply_waiting_title))
                } else {
                    // 通常募集
                    agreementButton.text = getString(R.string.event_apply_button_ordinary)
                    toolbar.setTitle(getString(R.string.event_apply_normal_title))
                }
            }
            EventApplicationFormType.LOTTERY -> {
                // 抽選
                agreementButton.text = getString(R.string.event_apply_button_lottery)
                toolbar.setTitle(getString(R.string.event_apply_lottery_title))
            }
            else -> Unit
        }
        // 共通設定
        toolbar.showBackButton { activity?.onBackPressed() }
        agreementButton.setOnClickListener { commitApplication() }
    }

    private fun commitApplication() {
        // Each ?: return exits before the presenter is called, so taps made before the
        // confirmation arrives do nothing.
        presenter.commitParchase(
                event ?: return,
                form ?: return,
                confirmation ?: return
        )
    }

    companion object {

        private const val KEY_EVENT = "event"
        private const val KEY_FORM = "form"

        /**
         * Both values may be null. They are written under the same keys that initArgument reads.
         */
        fun create(event: Event?, form: EventApplicationForm?): EventApplyFragment = EventApplyFragment().also {
            it.arguments = Bundle().apply {
                putParcelable(KEY_EVENT, event)
                putParcelable(KEY_FORM, form)
            }
        }

    }

}
