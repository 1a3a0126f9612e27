/*
 * Runs the push-notification settings screen: it inflates the layout, builds a
 * PushSettingPresenter once the view exists, and forwards resume, pause and destroy events to it.
 * The presenter reads this fragment's toolbar, list and progress views directly, so it is created
 * only in onViewCreated, and its setup calls run right after. Request failures come back through
 * onFailed and are shown through the ErrorHandler delegate.
 */
package com.mellatro.academia.ui.settings.pushSetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.yamamotoj.pikkel.Pikkel
import com.github.yamamotoj.pikkel.PikkelDelegate
import com.mellatro.academia.R
import com.mellatro.academia.extension.gone
import com.mellatro.academia.extension.inflate
import com.mellatro.academia.extension.show
import com.mellatro.academia.model.HttpErrorResponse
import com.mellatro.academia.ui.common.error.ErrorHandler
import com.mellatro.academia.ui.common.error.ErrorHandlerDelegate
import com.trello.rxlifecycle3.components.support.RxFragment
import kotlinx.android.synthetic.main.fragment_push_setting.*

class PushSettingFragment :
        RxFragment(),
        Pikkel by PikkelDelegate(),
        ErrorHandler by ErrorHandlerDelegate(),
        PushSettingContract.View {

    companion object {
        fun create(): PushSettingFragment =
                PushSettingFragment()
    }

    private lateinit var presenter: PushSettingContract.Presenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null when there is no container, so no view is created in that case.
        return container?.inflate(R.layout.fragment_push_setting)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores state saved by saveInstanceState in onSaveInstanceState, before the presenter
        // is built.
        restoreInstanceState(savedInstanceState)
        initArgument(savedInstanceState)
        initPresenter()
        initUIComponents()

        hideProgress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        // The presenter's onPause sends the adapter's edited topics to the server, so leaving the
        // screen is what saves the settings.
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

    override fun onFailed(error: HttpErrorResponse) {
        // The second lambda reloads categories, even when the failure came from applying settings
        // on pause.
        showError(container, error, {
            presenter.showGenericError(it)
        }, {
            presenter.getCategories()
        })
    }

    // region Progressable
    override fun showProgress() {
        progress.show()
    }

    override fun hideProgress() {
        progress.gone()
    }
    // endregion

    private fun initPresenter() {
        // The presenter keeps this fragment and reads its synthetic views, so it must not be built
        // before the view exists.
        presenter = PushSettingPresenter(this)
    }

    private fun initUIComponents() {
        // Order matters: initList creates the adapter that getCategories fills and that
        // showGenericError and onPause use.
        presenter.initToolbar()
        presenter.initList()
        presenter.getCategories()
    }

    private fun initArgument(savedInstanceState: Bundle?) {
    }

    override fun onBackPressed() {
        // Does nothing if the fragment is no longer attached to an activity.
        activity?.onBackPressed()
    }
}
