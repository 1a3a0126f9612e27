/*
 * Shows the offline screen, whose only action is a refresh button inside the offlineComponent
 * view. The fragment does not reload anything itself: when the device is online, a click sends
 * ForceOnRefreshEvent on the shared RxBus, and whatever listens to that bus does the reload. RxBus
 * comes from the Kodein container of the surrounding Android context. Error handling is delegated
 * to ErrorHandlerDelegate.
 */
package com.mellatro.academia.ui.offline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.isOnline
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.ForceOnRefreshEvent
import com.trello.rxlifecycle3.components.support.RxFragment
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class OfflineFragment : RxFragment(), KodeinAware, ErrorHandler by ErrorHandlerDelegate() {

    /*----------------------------------------------------------
        Fields
    ----------------------------------------------------------*/
    override val kodein: Kodein by kodein()

    /*----------------------------------------------------------
        UseCase
    ----------------------------------------------------------*/
    private val bus: RxBus by instance()

    /*----------------------------------------------------------
        Fragment: Lifecycle
    ----------------------------------------------------------*/
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = container?.inflate(R.layout.fragment_offline)

    /**
     * Wiring happens here, not in onCreateView, because the lookups below need the view returned
     * from onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUIComponents()
    }

    /*----------------------------------------------------------
        Initialize: Components
    ----------------------------------------------------------*/
    private fun initUIComponents() {
        // requireView throws if onCreateView returned null, which happens when the container is
        // null.
        val offlineComponent = requireView().findViewById<View>(R.id.offlineComponent)
        offlineComponent.findViewById<TextView>(R.id.refreshButton)
                .setOnNotTwiceClickListener {
                    val context = requireContext()
                    // When the device is offline, a click does nothing and shows no message.
                    if (context.isOnline()) {
                        bus.send(ForceOnRefreshEvent())
                    }
                }
    }

    /**
     * create() builds the fragment without an arguments Bundle, because the fragment reads no
     * arguments.
     */
    companion object {

        /*----------------------------------------------------------
            Public: Builder
        ----------------------------------------------------------*/
        fun create(): OfflineFragment {
            return OfflineFragment()
        }
    }
}
