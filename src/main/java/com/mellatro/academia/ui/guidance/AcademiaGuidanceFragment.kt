/*
 * Shows a web page above a mail address form, and hands the entered address and an upgrade
 * parameter to a presenter when the send button is pressed. The presenter reports back through the
 * View callbacks: a validation failure, an HTTP failure, or success, which opens a confirmation
 * dialog. paramType is the only state kept across recreation; it is seeded from the creation
 * arguments and saved through the Pikkel delegate. onViewCreated builds the presenter before the
 * UI is wired, and the pause, resume and destroy events are forwarded to it.
 */
package com.mellatro.academia.ui.guidance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.setOnNotTwiceClickListener
import com.mellatro.academia.extension.show
import com.mellatro.academia.extension.showError
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.mellatro.academia.ui.common.view.AcToolbar
import com.mellatro.academia.util.tracking.log.param.UpgradeParam
import com.mellatro.academia.util.user.AcademiaUserManager
import com.trello.rxlifecycle3.components.support.RxFragment
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.support.kodein
import org.kodein.di.generic.instance

class AcademiaGuidanceFragment :
    RxFragment(),
    ErrorHandler by ErrorHandlerDelegate(),
    Pikkel by PikkelDelegate(),
    KodeinAware,
    AcademiaGuidanceContract.View {
    companion object {
        /**
         * Stores the type as a Serializable under KEY_TYPE; initArguments reads it back on the
         * first creation.
         */
        fun create(type: UpgradeParam = UpgradeParam.default()): AcademiaGuidanceFragment {
            return AcademiaGuidanceFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(KEY_TYPE, type)
                }
            }
        }

        private const val KEY_TYPE = "type"
    }

    override val kodein by kodein()
    /**
     * Delegated to Pikkel state, so the value is written by saveInstanceState and read back by
     * restoreInstanceState; until then it holds the default.
     */
    private var paramType by state(UpgradeParam.default())
    private lateinit var presenter: AcademiaGuidanceContract.Presenter

    private val manager: AcademiaUserManager by instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null when there is no parent container, so the fragment then has no view.
        return container?.inflate(R.layout.fragment_academia_guidance)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring must come first, because initArguments skips a saved bundle and relies on the
        // restored paramType; the presenter must exist before initUIComponents wires the listeners
        // that call it.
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

    override fun showProgress() {
        // NOP
    }

    override fun onBackPressed() {
        activity?.onBackPressed()
    }

    override fun hideProgress() {
    }

    private fun initArguments(savedInstanceState: Bundle?) {
        // On recreation the saved value wins, and the arguments are not read again.
        if (savedInstanceState != null) {
            return
        }

        // A missing argument, or one of another type, falls back to the default.
        paramType = arguments?.getSerializable(KEY_TYPE) as? UpgradeParam ?: UpgradeParam.default()
    }

    private fun initPresenter() {
        presenter = AcademiaGuidancePresenter(this, paramType)
    }

    override fun findSharedView(key: String): View? {
        return presenter.findSharedView(key)
    }

    private fun initUIComponents() {
        // URLを読み込む
        requireView().findViewById<WebView>(R.id.webview)
            .loadUrl("https://service.example/upgrade")

        // 申し込みボタンを押下
        requireView().findViewById<Button>(R.id.sendButton).apply {
            // The address is read from the field at click time, so the latest edit is sent; the
            // tracking call follows the send request.
            setOnNotTwiceClickListener {
                presenter.sendMailAddress(requireView().findViewById<EditText>(R.id.mailAddress).text.toString(), paramType)
                presenter.sendTrackingSend()
            }
        }

        // プレフィルする
        requireView().findViewById<EditText>(R.id.mailAddress).setText(manager.self.mailAddress ?: "")

        // The close button goes through the activity's back handling, just as onBackPressed does.
        requireView().findViewById<AcToolbar>(R.id.toolbar).apply {
            setTitle(getString(R.string.guidance_title))
            showSpecifiedLeftButton(R.drawable.ic_close) {
                requireActivity().onBackPressed()
            }
        }
    }

    override fun onFailedValidateMailAddress() {
        requireView().findViewById<ConstraintLayout>(R.id.container).showError(getString(R.string.guidance_validate_error))
    }

    override fun onFailed(error: HttpErrorResponse) {
        // The lambda receives a message text: it reveals the generic error panel with that text as
        // its title and hides the send button, so no further send can start from this screen.
        showError(requireView().findViewById<ConstraintLayout>(R.id.container), error, {
            requireView().findViewById<ConstraintLayout>(R.id.genericError).show()
            requireView().findViewById<TextView>(R.id.emptyTitle).text = it
            requireView().findViewById<Button>(R.id.sendButton).gone()
        })
    }

    override fun onSuccessRegister() {
        showSuccessConfirmDialog()
    }

    private fun showSuccessConfirmDialog() {
        // Built on the activity context; OK only dismisses the dialog, and the fragment stays
        // open.
        val builder = AlertDialog.Builder(requireActivity())

        builder.apply {
            setMessage(getString(R.string.guidance_success))
            setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                dialog.dismiss()
            }
        }
        builder.create().show()
    }
}
