/*
 * Shows a paged list of notifications with pull-to-refresh, and leaves loading and list setup to a
 * NoticePresenter built on this fragment. Once the view exists, the presenter is created first,
 * then the widgets and the bus subscription, and a first page is requested only when the device is
 * online. Swipe gestures, ForceOnRefreshEvent bus events and error retries all lead to the
 * presenter's refresh, while lifecycle callbacks are forwarded to it as they arrive.
 */
package com.mellatro.academia.ui.notice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.hideProgress
import com.mellatro.academia.extension.initAcademiaTheme
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.isProgressShown
import com.mellatro.academia.extension.moveToTop
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.ui.common.Scrollable
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ForceOnRefreshEvent
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.fragment_notice.*

import org.kodein.di.Kodein
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class NoticeFragment : RxFragment(), ErrorHandler, SwipeRefreshLayout.OnRefreshListener, NoticeContract.View, Scrollable {

    override val kodein: Kodein by kodein()
    private val bus: RxBus by instance()
    /**
     * Assigned in onViewCreated, so every member that uses it expects that call to have happened
     * first.
     */
    private lateinit var presenter: NoticePresenter
    private val errorHandlerDelegate = ErrorHandlerDelegate()

    companion object {

        fun create(): NoticeFragment {
            return NoticeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null container the safe call yields null, so no view is created.
        return container?.inflate(R.layout.fragment_notice, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter must exist before initUIComponents, because that method calls initList on
        // it.
        initPresenter()
        initUIComponents()
        initBus()

        // When offline no initial request is made, so the list fills only after a later refresh.
        if (requireContext().isOnline()) {
            presenter.getNotifications(PageRequestParam())
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onRefresh() {
        presenter.refresh()
    }

    override fun showProgress() {
        // Skips the centre indicator while the swipe spinner is already visible, so only one
        // indicator shows at a time.
        if (!swipeRefresh.isProgressShown) {
            progress.show()
        }
    }

    override fun hideProgress() {
        // Hides both indicators no matter which one was shown.
        progress.gone()
        swipeRefresh.hideProgress()
    }

    override fun onBackPressed() {
        requireActivity().onBackPressed()
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The message callback passes error text to the presenter, and the retry callback runs the
        // same path as a swipe refresh.
        showError(
                container,
                error,
                { presenter.showGenericError(it) },
                { onRefresh() }
        )
    }

    override fun moveToTop() {
        list.moveToTop()
    }

    /**
     * Unlike onRefresh, this leaves it to the presenter whether a refresh happens at all.
     */
    fun onRefreshIfNeeded() {
        presenter.refreshIfNeeded()
    }

    private fun initPresenter() {
        presenter = NoticePresenter(this)
    }

    private fun initUIComponents() {
        presenter.initList()
        swipeRefresh.setOnRefreshListener(this)
        swipeRefresh.initAcademiaTheme()
    }

    private fun initBus() {
        // bindToLifecycle ends the subscription at the matching lifecycle teardown, and each event
        // is handled on the main thread.
        bus.toFilteredObservable(ForceOnRefreshEvent::class)
                .bindToLifecycle(this)
                .observeOnMainThread()
                .subscribeBy(onNext = {
                    onRefresh()
                })
    }

    override fun showError(view: View, error: HttpErrorResponse, func: ((String) -> Unit)?, retryCallback: (() -> Unit)?) {
        errorHandlerDelegate.showError(view, error, func, retryCallback)
    }
}
