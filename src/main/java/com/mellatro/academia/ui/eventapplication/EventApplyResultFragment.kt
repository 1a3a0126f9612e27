/*
 * Shows the result screen after an event application. The fragment receives an event and an
 * application form as parcelable arguments and keeps them and their ids in state that the Pikkel
 * delegate saves and restores. Once the view exists, it asks the presenter to fetch the event by
 * id. The presenter reports back through onGetEvent, onFailed and the progress callbacks, and the
 * fragment hands the fetched event and the form to the list adapter. Order in onViewCreated
 * matters: saved state is restored before arguments are read, and the presenter and adapter are
 * built before the fetch starts.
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
import com.mellatro.academia.model.EventApplicationForm
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.EventApplicationFormType
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment

import kotlinx.android.synthetic.main.fragment_event_apply_result.*

import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class EventApplyResultFragment : RxFragment(),
    Pikkel by PikkelDelegate(),
    ErrorHandler by ErrorHandlerDelegate(),
    EventApplyResultContract.View {
    companion object {
        private const val KEY_EVENT = "event"
        private const val KEY_FORM = "form"

        /**
         * Either value may be null. Both go into the arguments bundle under the keys that
         * initArgument reads back, so they survive recreation of the fragment.
         */
        fun create(
            event: Event?,
            form: EventApplicationForm?,
        ): EventApplyResultFragment {
            val fragment = EventApplyResultFragment()
            val args = Bundle()
            args.putParcelable(KEY_EVENT, event)
            args.putParcelable(KEY_FORM, form)
            fragment.arguments = args

            return fragment
        }
    }

    override val kodein by kodein()
    private val manager: AcademiaUserManager by instance()

    /**
     * [イベントの応募時] event
     */
    private var event by state<Event?>(null)

    /**
     * [イベントの応募時] form
     */
    private var form by state<EventApplicationForm?>(null)

    /**
     * Zero stands for a missing id when the event or form argument is null; that zero is still
     * passed to presenter.getEvent.
     */
    private var eventId by state(0L)
    private var formId by state(0L)

    private lateinit var adapter: EventApplyResultAdapter
    private lateinit var presenter: EventApplyResultContract.Presenter
    private var registry: LifecycleRegistry? = null
    /**
     * Casts the base lifecycle to LifecycleRegistry on first access and caches it, so
     * bindLifecycle and every later caller add observers to the same registry.
     */
    override fun getLifecycle(): LifecycleRegistry {
            if (registry == null) {
                registry = super.getLifecycle() as LifecycleRegistry
            }
            return registry!!
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container this returns null, and no view is created.
        return container?.inflate(R.layout.fragment_event_apply_result)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This restore has to come before initArgument: after recreation initArgument skips the
        // arguments, so the restored event, form and ids are the only source.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initPresenter()
        initUIComponents()
        presenter.getEvent(eventId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun bindLifecycle(observer: LifecycleObserver) = lifecycle.addObserver(observer)

    /**
     * The message callback shows the error inside the list through the adapter. The retry callback
     * fetches again with the same eventId.
     */
    override fun onFailed(error: HttpErrorResponse) {
        showError(container, error, { message ->
            adapter.showGenericError(message)
        }, {
            presenter.getEvent(eventId)
        })
    }

    /**
     * The fetched event replaces the stored one. The adapter is filled only when a form is
     * present; with no form the list stays empty.
     */
    override fun onGetEvent(event: Event) {
        this.event = event
        form?.let {
            adapter.initEvent(event, it)
        }
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        // This runs only on first creation; after recreation the values come from saved state
        // instead.
        if (savedInstanceState == null) {
            val bundle = arguments
            if (bundle != null) {
                event = bundle.getParcelable(KEY_EVENT)
                form = bundle.getParcelable(KEY_FORM)
                eventId = event?.id ?: 0L
                formId = form?.id ?: 0L
            }
        }
    }

    override fun showProgress() {
        progress.show()
    }

    override fun hideProgress() {
        progress.hide()
    }

    private fun initPresenter() {
        presenter = EventApplyResultPresenter(this)
    }

    private fun initUIComponents() {
        adapter = EventApplyResultAdapter(requireContext())

        list.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            adapter = this@EventApplyResultFragment.adapter
        }

        toolbar.apply {
            showBackButton {
                activity?.onBackPressed()
            }
        }

        agreementButton
            .setOnClickListener {
                TopActivity.start(this, manager.self, true)
            }

        // タイトル設定
        when (form?.type) {
            EventApplicationFormType.IMMEDIATE -> {
                event?.let {
                    if (it.isFullCapacity) {
                        toolbar.setTitle(getString(R.string.event_apply_result_waiting_title))
                    } else {
                        toolbar.setTitle(getString(R.string.event_apply_result_normal_title))
                    }
                }
            }
            EventApplicationFormType.LOTTERY -> {
                toolbar.setTitle(getString(R.string.event_apply_result_lottery_title))
            }
            else -> { /* no-op */ }
        }
    }
}
