/*
 * Shows one event in a fragment and hands its loading, sharing and error handling to an
 * EventPresenter. `create` packs the event, a clear flag and an optional transition type into
 * arguments. On view creation the fragment restores Pikkel-saved state, reads the arguments only
 * on first creation, builds the presenter and toolbar, then asks the presenter for events.
 * Lifecycle callbacks are forwarded to the presenter. Leaving the screen, by back press or a
 * back-key bus event, first starts TopActivity when the clear flag is set.
 */
package com.mellatro.academia.ui.event

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.TransitionType
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.ticket.TicketActivity
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.BackKeyEvent
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import kotlin.properties.ReadWriteProperty
import kotlinx.android.synthetic.main.fragment_event.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class EventFragment : RxFragment(), Pikkel, ErrorHandler, KodeinAware, EventContract.View {
    companion object {
        /**
         * `transitionType` defaults to null, so a null Serializable is stored and `initArgument`
         * reads it back as null.
         */
        fun create(event: Event?, clearFrag: Boolean, transitionType: TransitionType? = null) =
            EventFragment()
                .apply {
                    arguments = Bundle()
                        .apply {
                            putParcelable(KEY_EVENT, event)
                            putBoolean(KEY_CLEAR, clearFrag)
                            putSerializable(KEY_TRANSITION_TYPE, transitionType)
                        }

                }

        private const val KEY_EVENT = "event"
        private const val KEY_CLEAR = "clear"
        private const val KEY_TRANSITION_TYPE = "type"

    }

    /**
     * Holds the values behind the `state(...)` properties; they are written to the bundle in
     * `onSaveInstanceState` and read back in `onViewCreated`.
     */
    private val pikkelDelegate = PikkelDelegate()
    private val errorHandlerDelegate = ErrorHandlerDelegate()

    override val kodein by kodein()
    // Presenter
    private lateinit var presenter: EventContract.Presenter
    // Variables

    private var event: Event? by state(null)
    /**
     * When true, leaving this screen starts TopActivity with `manager.self` before the activity
     * finishes.
     */
    private var clearFrag: Boolean by state(false)
    private var transitionType: TransitionType? by state(null)

    /**
     * Resolved lazily from the Kodein container on first access.
     */
    private val bus: RxBus by instance()
    private val manager: AcademiaUserManager by instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            container?.inflate(R.layout.fragment_event)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 保存していた値の復元
        restoreInstanceState(savedInstanceState)

        // Must follow the restore: arguments are read only when there is no saved state, so
        // restored values win after recreation.
        initArgument(savedInstanceState)
        // Must come before `initUIComponents`, which calls `presenter.initList()` and whose
        // toolbar callbacks use the presenter.
        initPresenter()
        initUIComponents()
        presenter.getEvents()

        // With TICKET and a non-null event, TicketActivity opens and the type is cleared, so a
        // recreated fragment restores null and does not reopen it; with a null event the type
        // stays TICKET.
        when (transitionType) {
            TransitionType.TICKET -> event?.let {
                TicketActivity.start(this, it)
                transitionType = null
            }
            else -> { /* no-op */ }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 値の保存
        saveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun hideProgress() = Unit

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun clearTillTopIfNeeded() {
        if (clearFrag) {
            TopActivity.start(this, manager.self, true)
        }
    }

    /**
     * Starts TopActivity, if needed, before finishing the hosting activity.
     */
    override fun onBackPressed() {
        clearTillTopIfNeeded()
        activity?.finish()
    }

    override fun showProgress() = Unit

    override fun onFailedToGetEvent(error: HttpErrorResponse) {
        // The message callback routes text to `presenter.showGenericError`; the retry callback
        // reloads via `presenter.refresh()`.
        showError(container, error, {
            presenter.showGenericError(it)
        }) {
            presenter.refresh()
        }
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        if (null == savedInstanceState) {
            event = arguments?.getParcelable<Event>(KEY_EVENT)
            // `== true` turns missing arguments (null) into false; `getBoolean` itself yields
            // false for an absent key.
            clearFrag = arguments?.getBoolean(KEY_CLEAR) == true
            // The cast accepts null, so an absent or null value leaves the type null.
            transitionType = arguments?.getSerializable(KEY_TRANSITION_TYPE) as TransitionType?
        }
    }

    /**
     * EventPresenterのインスタンスを生成する
     */
    private fun initPresenter() {
        presenter = EventPresenter(this, event)
    }

    /**
     * UIコンポーネントの初期化
     */
    private fun initUIComponents() {
        presenter.initList()

        toolbar.apply {
            showBackButton {
                activity?.onBackPressed()
            }

            showRightIcon(R.drawable.ic_share) {
                // Sharing is skipped while no event is held.
                event?.let { event -> presenter.share(event) }
            }
        }

        toolbar.showBackButton {
            activity?.onBackPressed()
        }

        // Only back-key events sent from EventActivity pass the filter; the subscription is bound
        // to this fragment's lifecycle, and unlike `onBackPressed` it does not finish the
        // activity.
        bus.toFilteredObservable(BackKeyEvent::class)
            .bindToLifecycle(this)
            .observeOnMainThread()
            .filter { (it as BackKeyEvent).from(EventActivity::class) }
            .subscribeBy(onNext = {
                clearTillTopIfNeeded()
            })
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) =
        pikkelDelegate.restoreInstanceState(savedInstanceState)

    override fun saveInstanceState(outState: Bundle) = pikkelDelegate.saveInstanceState(outState)

    /**
     * Backs each `by state(...)` property so its value lives in the Pikkel bundle.
     */
    override fun <T> state(initial: T): ReadWriteProperty<Pikkel, T> = pikkelDelegate.state(initial)

    override fun getPikkelBundle(): Bundle = pikkelDelegate.getPikkelBundle()

    override fun showError(view: View, error: HttpErrorResponse, func: ((String) -> Unit)?, retryCallback: (() -> Unit)?) =
        errorHandlerDelegate.showError(view, error, func, retryCallback)
}
