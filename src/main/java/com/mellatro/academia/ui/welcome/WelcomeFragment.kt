/*
 * Shows the welcome screen, where two buttons open registration and login and a text has clickable
 * highlighted phrases. A click on a phrase does not navigate here. It reads a tag from the clicked
 * view, matches it against two localized string resources, and posts a WebViewEvent with the
 * matching address on the shared bus. WelcomeActivity receives that event and adds a web view
 * fragment. The bus instance is injected through Kodein, so both sides must resolve the same
 * RxBus.
 */
package com.mellatro.academia.ui.welcome

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.mellatro.academia.R
import com.mellatro.academia.extension.createClickableSpan
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setClickableSpan
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.ui.login.LoginActivity
import com.mellatro.academia.ui.registration.RegistrationActivity
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.WebViewEvent
import com.trello.rxlifecycle3.components.support.RxFragment
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.closestKodein
import org.kodein.di.generic.instance

class WelcomeFragment : RxFragment(), KodeinAware {

    override val kodein by closestKodein()

    private val bus: RxBus by instance()

    // Life cycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no container nothing is inflated, so null is returned.
        return container?.inflate(R.layout.fragment_welcome)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUiComponent()
    }

    // Method
    private fun initUiComponent() {
        requireView().findViewById<AppCompatButton>(R.id.registrationButton).setOnNotTwiceClickListener {
            RegistrationActivity.start(this)
        }
        requireView().findViewById<AppCompatButton>(R.id.loginButton).setOnNotTwiceClickListener {
            LoginActivity.start(this)
        }

        requireView().findViewById<TextView>(R.id.agreement).let { textView ->
            val linkString = getString(R.string.term_of_service_and_policy_agreement)
            // The entries of this array are the parts of linkString that become clickable and are
            // drawn in acTextColorMain.
            val linkHighlights = resources.getStringArray(R.array.agreement_links)
            val linkSpan = textView.createClickableSpan(
                linkString,
                linkHighlights,
                R.color.acTextColorMain
            ) { view -> handleClick(view) }
            textView.setClickableSpan(linkSpan)
        }
    }

    /**
     * The tag must be a String that equals the current text of one of the two resources exactly. A
     * missing tag, a tag of another type or any other text does nothing.
     */
    private fun handleClick(view: View?) {
        (view?.getTag(R.id.academia_view_tag_data) as? String)?.let {
            when (it) {
                getString(R.string.term_of_service) -> {
                    val url = "https://policy.example/user-agreement-ja/"
                    // The event goes through the bus so that the hosting activity, which owns the
                    // container and back stack, performs the navigation.
                    bus.send(WebViewEvent(Uri.parse(url)))
                }
                getString(R.string.personal_protection_policy) -> {
                    val url = "https://policy.example/privacy-policy-ja/"
                    bus.send(WebViewEvent(Uri.parse(url)))
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, so the instance carries no state.
         */
        fun create(): WelcomeFragment {
            return WelcomeFragment()
        }
    }
}
