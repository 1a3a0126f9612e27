package com.mellatro.academia.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.mellatro.academia.extension.clearHistoryOption
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.User
import com.mellatro.academia.ui.login.LoginActivity
import com.mellatro.academia.ui.login.NpLoginActivity
import com.mellatro.academia.ui.registration.RegistrationNameActivity
import com.mellatro.academia.ui.top.TopActivity
import com.mellatro.academia.ui.welcome.WelcomeActivity
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import org.kodein.di.android.kodein

/**
 * Launcher: queues deep links and notification links, then routes the user by account state.
 * It has no layout and finishes once it has opened the next screen.
 */
class BootstrapActivity : RxAppCompatActivity(), BootstrapContract.View {

    // region properties
    override val kodein by kodein()

    private lateinit var presenter: BootstrapContract.Presenter
    // endregion

    companion object {

        fun start(activity: Activity, clearHistories: Boolean) {
            intent(activity.applicationContext, clearHistories).start(activity)
        }

        fun start(fragment: Fragment, clearHistories: Boolean) {
            intent(fragment.requireContext(), clearHistories).start(fragment)
        }

        private fun intent(context: Context, clearHistories: Boolean) =
            Intent(context, BootstrapActivity::class.java).apply {
                if (clearHistories) {
                    // Restarts the app: the launcher becomes the root of a new task.
                    flags = clearHistoryOption
                }
            }
    }

    // region lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = BootstrapPresenter(this)
        presenter.handlePendingScheme(intent)
        presenter.checkUserLifecycle()
    }
    // endregion

    // region BootstrapContract.View methods
    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun gotoWelcome() {
        WelcomeActivity.start(this)
        finish()
    }

    override fun gotoRegisterProfile(registeredProfile: NPRegisterProfile) {
        RegistrationNameActivity.start(this, registeredProfile)
        finish()
    }

    override fun gotoLogin(user: User) {
        NpLoginActivity.start(this, user)
        finish()
    }

    override fun gotoTop(user: User) {
        TopActivity.start(this, user)
        finish()
    }

    /**
     * The account could not be read from the server, so the user signs in again.
     */
    override fun onFailed(error: HttpErrorResponse) {
        LoginActivity.start(this)
        finish()
    }
    // endregion
}
