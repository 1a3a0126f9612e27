/*
 * A debug screen that shows the current user and offers tools for developers. From here they can
 * copy or share the user and push token, fire sample notifications, open other screens, toggle a
 * capture flag, kill the process or wipe app data. The user arrives as an intent extra on first
 * launch and is kept across recreation through Pikkel's saved state. Actions that need server data
 * go through a DebugMenuPresenter, which answers through gotoRegisterProfile or onFailed. onCreate
 * must restore state and read the argument before building the UI, because the UI reads user while
 * it is set up.
 */
package com.mellatro.academia.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry

import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.iid.FirebaseInstanceId
import com.mellatro.academia.R
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.showError
import com.mellatro.academia.extension.start
import com.mellatro.academia.extension.toClipboard
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPRegisterProfile
import com.mellatro.academia.model.PushNotification
import com.mellatro.academia.model.User
import com.mellatro.academia.params.Constants
import com.mellatro.academia.ui.guidance.AcademiaGuidanceActivity
import com.mellatro.academia.ui.registration.RegistrationNameActivity
import com.mellatro.academia.ui.tutorial.TutorialActivity
import com.mellatro.academia.ui.videoseries.VideoSeriesActivity
import com.mellatro.academia.usecase.PushNotificationFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.tracking.log.param.UpgradeParam
import com.mellatro.academia.util.user.AcademiaUserManager

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_debug_menu.*

import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class DebugMenuActivity : AppCompatActivity(), DebugMenuContract.View, Pikkel by PikkelDelegate(), KodeinAware {

    /**
     * Kodein container taken from the Android context; the three instance() delegates below
     * resolve from it when first read.
     */
    override val kodein by kodein()

    private val facade: PushNotificationFacade by instance()
    private val parser: JsonParser by instance()
    private val manager: AcademiaUserManager by instance()

    private lateinit var presenter: DebugMenuContract.Presenter
    private var registry: LifecycleRegistry? = null
    /**
     * Pikkel-backed property: saveInstanceState writes it into the bundle and restoreInstanceState
     * reads it back, starting from User.empty().
     */
    private var user by state<User>(User.empty())

    override fun attachBaseContext(newBase: Context?) {
        // Only a non-null context is wrapped with ViewPump; a null one is passed on unchanged.
        super.attachBaseContext(newBase?.let { ViewPumpContextWrapper.wrap(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_menu)
        // Restores user first, so that initArgument can skip the intent on recreation and leave
        // the restored value in place.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initPresenter()
        // Runs last because click listeners call presenter and the user label reads user.
        initUIComponents()
    }

    override fun getLifecycle(): LifecycleRegistry {
        // The registry is created on the first call and then kept, so every observer added through
        // bindLifecycle lands on the same registry.
        if (registry == null) {
            registry = LifecycleRegistry(this)
        }
        return registry!!
    }

    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun gotoRegisterProfile(registeredProfile: NPRegisterProfile) {
        RegistrationNameActivity.start(this, registeredProfile)
    }

    override fun onFailed(error: HttpErrorResponse) {
        container.showError(error)
    }

    override fun kill() {
        Process.killProcess(Process.myPid())
    }

    private fun initPresenter() {
        presenter = DebugMenuPresenter(this)
    }

    private fun initArgument(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A missing or null extra falls back to User.empty(), so user is never null
            // afterwards.
            user = intent?.getParcelableExtra<User>(KEY_USER) ?: User.empty()
        }
    }

    private fun initUIComponents() {
        debugMenuToolbar.showBackButton {
            onBackPressed()
        }

        forceReset.setOnNotTwiceClickListener {
            showForceResetConfirm()
        }

        kill.setOnNotTwiceClickListener {
            kill()
        }

        // The label is set once here; a later change to user does not refresh it.
        userInfo.text = "Copy UID: ${user.uid} ${user.displayName}"
        userInfo.setOnNotTwiceClickListener {
            val text = user.uid.toString()
            text.toClipboard(applicationContext)
            Snackbar.make(container, "Copy complete.", Snackbar.LENGTH_LONG).show()
        }

        sendUserInfo.setOnNotTwiceClickListener {
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, parser.client.adapter(User::class.java).toJson(user))
                .start(this)
        }

        sendDeviceToken.setOnNotTwiceClickListener {
            // The token is fetched asynchronously; only a successful result opens the share sheet,
            // and a failure shows nothing.
            FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener {
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, it.token)
                        .start(this)
                }
        }

        showNotification.setOnNotTwiceClickListener {
            // The parity of the current milliseconds picks one of two samples. For example, 1000
            // gives the first and 1001 the second, so repeated taps can show both.
            if (System.currentTimeMillis() % 2L == 0L) {
                facade.notify(
                    PushNotification(
                        "sample title",
                        "sample message",
                        "np-academia://events/281",
                        "https://resources.example/events/images/sample-1"
                    )
                )
            } else {
                facade.notify(
                    PushNotification(
                        "sample title 2",
                        "sample message 2",
                        "np-academia://users/160018",
                        "https://resources.example/events/images/sample-2"
                    )
                )
            }
        }

        showMovieSeries.setOnNotTwiceClickListener {
            VideoSeriesActivity.start(this, 1L)
        }

        showRegistrationMail.setOnNotTwiceClickListener {
            // The presenter answers through gotoRegisterProfile on success, or through onFailed,
            // which shows the error on container.
            presenter.getRegisterProfile()
        }

        showTutorial.setOnNotTwiceClickListener {
            TutorialActivity.start(this)
        }

        showGuidance.setOnNotTwiceClickListener {
            AcademiaGuidanceActivity.start(this, UpgradeParam.default())
        }

        // The initial state is set before the listener is attached, so this assignment does not
        // write back to manager.
        permitCapture.isChecked = manager.permitCapture

        permitCapture.setOnCheckedChangeListener { _, isChecked ->
            manager.permitCapture = isChecked
        }
    }

    private fun showForceResetConfirm() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Really?")
        // The wipe runs only after OK is pressed; cancel just closes the dialog.
        builder.setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
            dialog.dismiss()
            // Wipes all data of this app
            Runtime.getRuntime().exec("pm clear ${Constants.ACADEMIA_PACKAGE_NAME}")
        }
        builder.setNegativeButton(getString(android.R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    companion object {
        private const val KEY_USER = "user"

        /**
         * A null user still opens the screen, which then falls back to User.empty() in
         * initArgument.
         */
        fun start(activity: Activity, user: User?) {
            val intent = Intent(activity.applicationContext, DebugMenuActivity::class.java)
            intent.putExtra(KEY_USER, user)
            intent.start(activity)
        }

        /**
         * Same as the Activity overload, but the context comes from the fragment; requireContext
         * throws if the fragment is not attached.
         */
        fun start(fragment: Fragment, user: User?) {
            val intent = Intent(fragment.requireContext(), DebugMenuActivity::class.java)
            intent.putExtra(KEY_USER, user)
            intent.start(fragment)
        }
    }
}
