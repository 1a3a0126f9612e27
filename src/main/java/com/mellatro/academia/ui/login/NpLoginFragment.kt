/*
 * Displays a known user's icon and name with a login button, and lets NpLoginPresenter decide
 * where to go next: mail registration, name registration, the top screen, or the plain login
 * screen. onViewCreated must run its steps in order: restore saved state, read the arguments,
 * build the presenter from the resulting user, then set up the UI, which already calls the
 * presenter. The pause, resume and destroy callbacks are forwarded to that presenter. The
 * presenter drives the UI back through the View contract methods, which toggle progress, the
 * button and error views.
 */
package com.mellatro.academia.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.loadUserIcon
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.toPixel
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.registration.RegistrationByMailActivity
import com.mellatro.academia.ui.registration.RegistrationNameActivity
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.usecase.ImageFacade
import com.mellatro.academia.util.device.DeviceInfo
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_np_login.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

/**
 * PikkelDelegate supplies state(), saveInstanceState and restoreInstanceState, and
 * ErrorHandlerDelegate supplies showError.
 */
class NpLoginFragment : RxFragment(),
    Pikkel by PikkelDelegate(),
    ErrorHandler by ErrorHandlerDelegate(),
    NpLoginContract.View, KodeinAware {

    override val kodein: Kodein by kodein()

    private val device: DeviceInfo by instance()

    companion object {
        private const val KEY_USER = "user"
        // The user may be null and is stored under KEY_USER, where initArguments reads it only on
        // first creation.
        fun create(user: User?): NpLoginFragment {
            return NpLoginFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_USER,
                            user)
                }
            }
        }
    }

    /**
     * Pikkel state survives recreation through onSaveInstanceState and restoreInstanceState, and
     * it starts as null.
     */
    private var user: User? by state(null)
    private val imageFacade: ImageFacade by instance()

    /**
     * This is assigned in onViewCreated, so the lifecycle forwards below assume the view was
     * created first.
     */
    lateinit var presenter: NpLoginPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the container is null, no view is inflated and null is returned.
        return container?.inflate(R.layout.fragment_np_login)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // State is restored before initArguments so a saved user is not replaced by the argument
        // copy.
        restoreInstanceState(savedInstanceState)
        initArguments(savedInstanceState)

        initPresenter()
        initUIComponents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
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

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onBackPressed() {
        activity?.onBackPressed()
    }

    override fun showProgress() {
        // The login button stays disabled while progress is visible, and hideProgress enables it
        // again.
        onUpdateButtonStatus(false)
        progress.show()
    }

    override fun hideProgress() {
        onUpdateButtonStatus(true)
        progress.gone()
    }

    override fun onShowNPUserProfile(user: User) {
        // The icon is requested at 100 units converted by toPixel for both width and height.
        userIcon.loadUserIcon(imageFacade, user.uid, 100.toPixel(device), 100.toPixel(device))
        userName.text = user.displayName
    }

    override fun onFailed(error: HttpErrorResponse) {
        // An unauthorized response reopens the login screen with a fade and leaves this activity
        // open.
        if (error.isUnauthorized()) {
            LoginActivity.start(this)
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.none)

        } else {
            // For any other error, the handler's lambda receives the message text, shows the
            // generic error view with it, and hides the login button so no retry is offered.
            showError(loginContainer, error, func = {
                genericError.show()
                emptyTitle.text = it
                loginButton.gone()
            })
        }
    }

    override fun onUpdateButtonStatus(isEnable: Boolean) {
        loginButton.isEnabled = isEnable
    }

    override fun gotoRegisterMail(user: User) {
        RegistrationByMailActivity.start(this, user)
    }

    override fun gotoRegisterProfile(registeredProfile: NPRegisterProfile) {
        RegistrationNameActivity.start(this, registeredProfile)
    }

    override fun gotoNext(user: User) {
        TopActivity.start(this, user)
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.none)
        // The host activity is finished here, so Back from the top screen does not return to this
        // login.
        requireActivity().finish()
    }

    private fun initUIComponents() {
        presenter.createSpannable()

        // 他アカウントでログインの処理
        otherAccountLogin.setOnNotTwiceClickListener {
            // Unlike gotoNext, the host activity is not finished, so Back returns here.
            LoginActivity.start(this)
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.none)
        }
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // On recreation, user has already been restored from the saved bundle.
        if (savedInstanceState == null) {
            user = arguments?.getParcelable(KEY_USER)
        }
    }

    private fun initPresenter() {
        presenter = NpLoginPresenter(this, user)
    }
}
