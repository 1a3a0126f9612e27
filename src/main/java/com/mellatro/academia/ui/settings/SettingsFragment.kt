/*
 * Shows the settings screen: it loads the user's settings through a presenter, builds the row list
 * once, and sends each row tap to another screen or action. onViewCreated subscribes to
 * download-removal events and creates the presenter, and onResume asks it for the settings.
 * onGetSettings stores autoPlay and the tags, then asks for the download-alert check. The
 * resulting onCheckDownloadContentsAlert rebuilds the adapter's rows. The tags list is one
 * instance, refilled in place and shared with the adapter and the tag settings screen.
 */
package com.mellatro.academia.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry

import com.mellatro.academia.R
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.onlyDebug
import com.mellatro.academia.extension.restartApp
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.UserTag
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.guidance.AcademiaGuidanceActivity
import com.mellatro.academia.ui.offline.DownloadedSeriesListActivity
import com.mellatro.academia.ui.profile.ProfileActivity
import com.mellatro.academia.ui.settings.account.SocialAccountSettingActivity
import com.mellatro.academia.ui.settings.data.SettingsRow
import com.mellatro.academia.ui.settings.helpTerm.HelpTermActivity
import com.mellatro.academia.ui.settings.mute.MuteListActivity
import com.mellatro.academia.ui.settings.pushSetting.PushSettingActivity
import com.mellatro.academia.ui.settings.tags.TagSettingsActivity
import com.mellatro.academia.ui.settings.videoSetting.VideoSettingActivity
import com.mellatro.academia.ui.web.SimpleWebView
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.DownloadSeriesRemoveEvent
import com.mellatro.academia.util.tracking.log.Browse
import com.mellatro.academia.util.tracking.log.param.Display
import com.mellatro.academia.util.tracking.log.param.UpgradeParam
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.fragment_settings.*

import onactivityresult.ActivityResult

import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class SettingsFragment : RxFragment(), ErrorHandler by ErrorHandlerDelegate(), SettingsContract.View, KodeinAware {
    /**
     * Container taken from the Android context; the three `by instance()` fields below resolve
     * from it lazily when first read.
     */
    override val kodein by kodein()

    private val bus: RxBus by instance()
    private val manager: AcademiaUserManager by instance()
    private val trackerFacade: TrackerFacade by instance()

    /**
     * Set in onViewCreated, which the fragment lifecycle runs before onResume, so the getSettings
     * call in onResume finds it assigned.
     */
    private lateinit var presenter: SettingsContract.Presenter
    /**
     * Built only on the first onGetSettings; later loads update tags and autoPlay but keep this
     * adapter.
     */
    private lateinit var adapter: SettingsAdapter
    private lateinit var registry: LifecycleRegistry

    /**
     * Cleared and refilled in onGetSettings, never reassigned, so holders of this reference see
     * the newest tags.
     */
    private val tags: MutableList<UserTag> = mutableListOf()
    /**
     * Latest auto-play state, either from a settings load or from the adapter's toggle; it is read
     * each time the rows are rebuilt.
     */
    private var autoPlay: Boolean = false

    companion object {
        fun create() = SettingsFragment()
    }

    // Created lazily because getLifecycle() may be called before field initialization finishes
    override fun getLifecycle(): LifecycleRegistry {
        // The first call caches the superclass registry, and later calls return that cached
        // object.
        if (!::registry.isInitialized) registry = super.getLifecycle() as LifecycleRegistry
        return registry
    }

    /**
     * Observers added here, such as ones from the presenter, receive this fragment's lifecycle
     * events.
     */
    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    /**
     * With a null container the safe call yields null, so no view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = container?.inflate(R.layout.fragment_settings)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initBus()
        initPresenter()
    }

    override fun onResume() {
        super.onResume()
        presenter.getSettings()
    }

    private fun initBus() {
        // Each removal event repeats the alert check, so the download row refreshes after a series
        // is deleted elsewhere. bindToLifecycle ends the subscription at the lifecycle event
        // opposite to where it began.
        bus.toFilteredObservable(DownloadSeriesRemoveEvent::class)
                .bindToLifecycle(this@SettingsFragment)
                .observeOnMainThread()
                .subscribeBy {
                    presenter.checkDownloadContentsAlert()
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The activity result is passed on to the presenter's result handlers.
        ActivityResult.onResult(requestCode, resultCode, data).into(presenter)
    }

    private fun initPresenter() {
        presenter = SettingsPresenter(this@SettingsFragment)
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The error goes to the adapter for display, and the retry action reloads the settings.
        showError(container, error, { adapter.showGenericError(it) }, { presenter.getSettings() })
    }

    /**
     * Runs after every getSettings, which means on every resume.
     */
    override fun onGetSettings(autoPlay: Boolean, tags: List<UserTag>) {
        this.autoPlay = autoPlay
        this.tags.clear()
        this.tags.addAll(tags)
        // This check leads to onCheckDownloadContentsAlert, and that call is what fills or
        // refreshes the list.
        presenter.checkDownloadContentsAlert()
        // The adapter, toolbar and browse tracking are set up only on the first load for this
        // fragment instance.
        if (!::adapter.isInitialized) initUIComponents()
    }

    override fun onCheckDownloadContentsAlert(needAlert: Boolean) {
        // Rebuilds all rows from the current user, the stored autoPlay and the alert flag. For
        // example, after the switch is turned off, autoPlay is false, so a later rebuild keeps the
        // switch off.
        adapter.initList(manager.self, autoPlay, needAlert)
    }

    /**
     * A profile change leads to a full row rebuild through the alert check.
     */
    override fun onUpdateSelf() {
        presenter.checkDownloadContentsAlert()
    }

    private fun initUIComponents() {
        adapter = SettingsAdapter(requireContext(), tags)
        adapter.setOnClickItemCallback {
            handleRequestedSetting(it)
        }
        adapter.setOnChangeAutoPlayCallback {
            // The value is stored locally before the update is sent, so a rebuild that comes
            // before the server answers still shows the new value.
            autoPlay = it
            presenter.updateAutoPlay(it)
        }

        list.overScrollMode = View.OVER_SCROLL_NEVER
        list.layoutManager = NoInitScrollLinearLayoutManager(requireContext())
        list.adapter = adapter
        toolbar.run {
            showBackButton {
                activity?.onBackPressed()
            }
            setTitle(getString(R.string.setting))
        }

        // Sent once per fragment instance because this method runs only once.
        trackerFacade.send(Browse(Display.SETTINGS))
    }

    private fun showLogoutConfirm() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.run {
            setMessage(getString(R.string.logout_confirm_message))
            // Confirming logs out and then restarts the app; the dialog is dismissed last.
            setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                presenter.logOut()
                requireActivity().restartApp()
                dialog.dismiss()
            }
            setNegativeButton(getString(android.R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            create()
        }.show()
    }

    private fun handleRequestedSetting(type: SettingsRow.RowType) {
        // Each listed row type maps to one screen or action; any other type reaches the empty else
        // branch and is ignored.
        when (type) {
            // The profile screen opens for the current user, with null as its third argument.
            SettingsRow.RowType.PROFILE -> ProfileActivity.start(this@SettingsFragment, manager.self, null)
            SettingsRow.RowType.ACCOUNT_MENU -> SocialAccountSettingActivity.start(this@SettingsFragment)
            SettingsRow.RowType.DOWNLOAD_LIST -> DownloadedSeriesListActivity.start(this@SettingsFragment)
            // Passes the shared tags list, the same instance onGetSettings refills.
            SettingsRow.RowType.MOVIE_TAGS -> TagSettingsActivity.start(this@SettingsFragment, tags)
            SettingsRow.RowType.MOVIE_AND_DOWNLOAD_SETTING -> VideoSettingActivity.start(this@SettingsFragment)
            SettingsRow.RowType.MUTE -> MuteListActivity.start(this@SettingsFragment)
            SettingsRow.RowType.PUSH -> PushSettingActivity.start(this@SettingsFragment)
            // Opens the help center page in the in-app web view, with a localized title.
            SettingsRow.RowType.HELP -> SimpleWebView.start(this@SettingsFragment, Uri.parse("https://helpcenter.example/hc/ja"), getString(R.string.help_center_title))
            SettingsRow.RowType.TERMS_AND_SERVICE -> HelpTermActivity.start(this@SettingsFragment)
            SettingsRow.RowType.LOGOUT -> showLogoutConfirm()
            // The member-id row forwards taps only for non-members; the version row opens the
            // debug menu in debug builds.
            SettingsRow.RowType.ACADEMIA_MEMBER_ID -> AcademiaGuidanceActivity.start(
                this@SettingsFragment,
                UpgradeParam(UpgradeParam.FromType.OTHER, UpgradeParam.TriggerType.SETTING)
            )
            SettingsRow.RowType.VERSION -> onlyDebug { DebugMenuActivity.start(this@SettingsFragment, manager.self) }
            else -> {
            }
        }
    }
}
