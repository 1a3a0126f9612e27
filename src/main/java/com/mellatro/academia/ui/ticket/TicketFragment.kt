/*
 * Shows a ticket screen for one event: the event arrives through the fragment's arguments, is kept
 * in Pikkel state, and supplies the title text and the id used to load a QR image into an
 * ImageView. Loading runs as an Rx stream bound to the fragment's lifecycle and passed through
 * withProgress, and the View callbacks show or hide the progress bar. Failures offer a retry
 * action that reloads the same id. onViewCreated must restore state before reading the argument.
 */
package com.mellatro.academia.ui.ticket

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.loadTicketQRRx
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.showErrorAction
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class TicketFragment : RxFragment(), Pikkel by PikkelDelegate(), ErrorHandler by ErrorHandlerDelegate(), TicketContract.View,
KodeinAware {

    // Dependency Injection
    override val kodein: Kodein by kodein()
    private val imageFacade: ImageFacade by instance()
    private val device: DeviceInfo by instance()

    companion object {
        private const val KEY_EVENT = "event"

        // A null event is accepted, but then no QR request is ever made, because loadTicket needs
        // the event's id.
        fun create(event: Event?): TicketFragment {
            return TicketFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_EVENT, event)
                }
            }
        }
    }

    /**
     * Held by the Pikkel state delegate, so saveInstanceState and restoreInstanceState carry it
     * across recreation; it starts as null.
     */
    private var event: Event? by state(null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null when there is no container, so the fragment then has no view.
        return container?.inflate(R.layout.fragment_ticket)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring first matters: initArgument below reads the arguments only on a fresh start,
        // so after recreation the restored event is kept.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onBackPressed() {
        activity?.onBackPressed()
    }

    /**
     * The first lambda shows the generic error panel with the given title; the second retries via
     * loadTicket(), which re-reads the current event.
     */
    override fun onFailed(error: HttpErrorResponse) {
        val container = requireView().findViewById<RelativeLayout>(R.id.container)
        showError(container, error,
                { title ->
                    requireView().findViewById<ConstraintLayout>(R.id.genericError).show()
                    requireView().findViewById<TextView>(R.id.emptyTitle).text = title
                },
                {
                    loadTicket()
                })
    }

    override fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).show()
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).gone()
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            event = arguments?.getParcelable(KEY_EVENT)
        }
    }

    private fun initUIComponents() {
        // Toolbar
        requireView().findViewById<AcToolbar>(R.id.ticketToolbar).showBackButton {
            onBackPressed()
        }
        // TextView
        requireView().findViewById<TextView>(R.id.ticketTitle).text = event?.title
        // QR
        loadTicket()
    }

    private fun loadTicket() {
        // If the event or its id is null, this does nothing: no request, no progress and no error.
        event?.id?.let {
            loadTicket(it)
        }
    }

    private fun loadTicket(id: Long) {
        // The same 240 is converted with toPixel for both width and height, so the QR image is
        // requested square.
        val size = 240
        requireView().findViewById<ImageView>(R.id.ticketQrCode).loadTicketQRRx(imageFacade, id, size.toPixel(device), size.toPixel(device))
                .bindToLifecycle(this)
                .withProgress(this)
                .observeOnMainThread()
                .subscribeBy(
                        onError = {
                            requireView().findViewById<RelativeLayout>(R.id.container).showErrorAction(getString(R.string.ticket_image_failed), getString(R.string.retry)) {
                                // The retry captures this id, so it reloads the same ticket
                                // without checking the event again.
                                loadTicket(id)
                            }
                        },
                        onComplete = {
                        }
                )
    }

    /**
     * Always null, so this screen offers no shared view for any key.
     */
    override fun findSharedView(key: String): View? {
        return null
    }
}
