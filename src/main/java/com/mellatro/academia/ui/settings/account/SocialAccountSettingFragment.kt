/*
 * Shows the user's Twitter and Facebook link state as a list and lets them connect or disconnect
 * each account. onViewCreated builds the list and toolbar, creates the presenter, and then asks it
 * for the current status. The presenter answers through this fragment's View callbacks, which fill
 * or update the list, show errors, toggle the progress bar, open confirm dialogs or start the
 * login activities. Row taps go to the presenter's toggle methods. Results from the login
 * activities come back through onActivityResult and are forwarded to the presenter.
 */
package com.mellatro.academia.ui.settings.account

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView

import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.model.NPSocialConnectionStatus
import com.mellatro.academia.params.SocialAccountType
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.ui.common.widget.NoInitScrollLinearLayoutManager
import com.mellatro.academia.ui.login.FacebookActivity
import com.mellatro.academia.ui.login.TwitterActivity
import com.mellatro.academia.ui.settings.account.data.SocialAccountSettingRow
import com.trello.rxlifecycle3.components.support.RxFragment

import onactivityresult.ActivityResult

import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein

class SocialAccountSettingFragment : RxFragment(),
    ErrorHandler by ErrorHandlerDelegate(),
    SocialAccountSettingContract.View,
    KodeinAware {

    override val kodein by kodein()

    // UI Components
    private lateinit var adapter: SocialAccountSettingAdapter

    // Presenter
    private lateinit var presenter: SocialAccountSettingContract.Presenter

    private lateinit var registry: LifecycleRegistry

    companion object {
        fun create() = SocialAccountSettingFragment()
    }

    /**
     * Casts the superclass lifecycle to LifecycleRegistry on the first call and caches it for
     * later calls; a different Lifecycle type would throw ClassCastException here.
     */
    override fun getLifecycle(): LifecycleRegistry {
        if (!this::registry.isInitialized) {
            registry = super.getLifecycle() as LifecycleRegistry
        }
        return registry
    }

    /**
     * Observers added here follow the fragment's lifecycle through the cached registry.
     */
    override fun bindLifecycle(observer: LifecycleObserver) {
        lifecycle.addObserver(observer)
    }

    // ---------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When container is null this returns null, so no view exists and onViewCreated is not
        // called.
        return container?.inflate(R.layout.fragment_social_account_setting)
    }

    /**
     * Order matters: the adapter must exist before presenter callbacks touch it, and the lateinit
     * presenter must be set before getSocialAccountStatus, or it throws
     * UninitializedPropertyAccessException.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ui
        initUIComponents()

        // presenter
        initPresenter()

        // get social status
        presenter.getSocialAccountStatus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the request code, result code and data to the presenter, so the outcome of the
        // Twitter or Facebook activity started by connectTwitter or connectFacebook reaches it.
        ActivityResult.onResult(requestCode, resultCode, data)
            .into(presenter)
    }

    // ---------------------------------------------------------
    // Interface callback
    // ---------------------------------------------------------

    override fun onFailed(error: HttpErrorResponse) {
        // The error is shown against the root container; the first lambda puts a generic error
        // into the list, and the second retries by reloading the status.
        val layout = requireView().findViewById<ConstraintLayout>(R.id.container)
        showError(
            layout,
            error,
            { adapter.showGenericError(it) },
            { presenter.getSocialAccountStatus() }
        )
    }

    override fun onGetSocialAccountStatus(status: NPSocialConnectionStatus) {
        // Rebuilds the list rows from the full status.
        adapter.initList(status)
    }

    override fun updateSocialStatus(socialAccountType: SocialAccountType, connected: Boolean) {
        // Changes only the row for the given account type, for example after a connect or
        // disconnect.
        adapter.updateSocialStatus(socialAccountType, connected)
    }

    override fun showDisConnectConfirm(socialAccountType: SocialAccountType) {
        showDisconnectConfirm(socialAccountType)
    }

    override fun showRealNameRegisterdConfirm() {
        val builder = AlertDialog.Builder(requireActivity())

        // タイトル
        builder.setTitle(getString(R.string.real_name_confirm_title))

        // 内容
        builder.setMessage(getString(R.string.real_name_confirm_description))

        // OK
        val okBtnName = getString(android.R.string.ok)
        // The dialog is only informational: its single OK button is set as the negative button and
        // just dismisses.
        builder.setNegativeButton(okBtnName) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    override fun connectTwitter() {
        // Started with the fragment so that the result returns to this fragment's
        // onActivityResult.
        TwitterActivity.start(this)
    }

    override fun connectFacebook() {
        FacebookActivity.start(this)
    }

    override fun showProgress() {
        // The bar is looked up on each call; requireView throws IllegalStateException if this runs
        // after the view is gone.
        requireView().findViewById<ProgressBar>(R.id.progress).show()
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress).gone()
    }

    // ---------------------------------------------------------
    // Init
    // ---------------------------------------------------------

    private fun initPresenter() {
        presenter = SocialAccountSettingPresenter(this)
    }

    private fun initUIComponents() {
        // RecyclerView
        val context = requireContext()
        adapter = SocialAccountSettingAdapter(context).apply {
            // Destructures the tapped row into its type and current connected flag. Any type other
            // than FACEBOOK takes the Twitter branch.
            setOnClickItemCallback { (type, connected) ->
                if (type == SocialAccountSettingRow.RowType.FACEBOOK) {
                    presenter.toggleFacebookConnection(connected)
                } else {
                    presenter.toggleTwitterConnection(connected)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.list).apply {
            // スクロールをバウンドさせなくする
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = NoInitScrollLinearLayoutManager(requireContext())
            // The qualified this is needed because inside apply, a bare adapter would name the
            // RecyclerView's own property.
            adapter = this@SocialAccountSettingFragment.adapter
        }

        // TOOLBAR
        requireView().findViewById<AcToolbar>(R.id.toolbar).apply {
            showBackButton {
                // Does nothing when the fragment is detached, because activity is then null.
                activity?.onBackPressed()
            }
            setTitle(getString(R.string.setting_menu_sns))
        }
    }

    // ---------------------------------------------------------
    // Internal method
    // ---------------------------------------------------------

    private fun showDisconnectConfirm(socialAccountType: SocialAccountType) {
        // タイトル
        val title = if (socialAccountType == SocialAccountType.TWITTER) {
            // Both titles fill the same format string with the service name; any type other than
            // TWITTER is titled as Facebook.
            getString(R.string.disconnect_confirm_title, getString(R.string.twitter))
        } else {
            getString(R.string.disconnect_confirm_title, getString(R.string.facebook))
        }

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(title)

        // 内容
        val msg = getString(R.string.disconnect_confirm_description)
        builder.setMessage(msg)

        // はい
        val positiveButtonMessage = getString(R.string.do_disconnect)
        // Calls the presenter's disconnect method for the matching service before dismissing; the
        // OK button below only dismisses, so nothing is disconnected.
        builder.setPositiveButton(positiveButtonMessage) { dialog, _ ->
            if (socialAccountType == SocialAccountType.TWITTER) presenter.disConnectTwitter() else presenter.disConnectFacebook()
            dialog.dismiss()
        }

        // OK
        val okBtnName = getString(android.R.string.ok)
        builder.setNegativeButton(okBtnName) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    // ---------------------------------------------------------
    // Destroy
    // ---------------------------------------------------------

    override fun onDestroyView() {
        // Only calls super: adapter and presenter are kept and are not released here.
        super.onDestroyView()
    }
}
