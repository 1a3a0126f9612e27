/*
 * Runs a mail-address registration screen and sends its tracking events. The address is checked
 * locally first, and only a valid one is sent to the user facade. The result of that request goes
 * back to the fragment as a success or failure callback. Browse and button-tap tracking events are
 * built from the constructor's upgrade parameter. The lifecycle hooks do nothing.
 */
package com.mellatro.academia.ui.guidance

import android.view.View
import com.mellatro.academia.extension.isMailAddress
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.extension.withProgress
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.usecase.TrackerFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.tracking.log.Browse
import com.mellatro.academia.util.tracking.log.TapButton
import com.mellatro.academia.util.tracking.log.param.ButtonLabel
import com.mellatro.academia.util.tracking.log.param.Display
import com.mellatro.academia.util.tracking.log.param.UpgradeParam
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import java.util.Locale
import org.kodein.di.Kodein
import org.kodein.di.android.support.closestKodein
import org.kodein.di.generic.instance

class AcademiaGuidancePresenter(
    val view: AcademiaGuidanceFragment,
    val param: UpgradeParam
) : AcademiaGuidanceContract.Presenter {

    /**
     * The facades and parser below are resolved through this container, which is looked up from
     * the fragment, so they are only available once the fragment can reach one.
     */
    override val kodein: Kodein by closestKodein(view)
    private val npUserFacade: NPUserFacade by instance()
    private val trackerFacade: TrackerFacade by instance()
    private val parser: JsonParser by instance()

    override fun sendMailAddress(mailString: String, upgradeParam: UpgradeParam) {
        // An invalid address stops here: the view gets the failure callback, and no request or
        // progress indicator is started.
        if (!validateMailAddress(mailString)) {
            view.onFailedValidateMailAddress()
            return
        }
        // Trigger type and target id come from the method argument, not the constructor's param.
        // The request is bound to the fragment's lifecycle and wrapped in its progress display,
        // and errors are converted to an HTTP error with the JSON parser.
        npUserFacade.register(mailString, upgradeParam.triggerType, upgradeParam.targetId)
            .bindToLifecycle(view)
            .withProgress(view)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onComplete = { view.onSuccessRegister() }
            )
    }

    override fun sendTrackingBrowse() {
        trackerFacade.send(
            Browse(
                Display.UPGRADE,
                param.type.name.toLowerCase(Locale.US),
                param.id
            )
        )
    }

    override fun sendTrackingSend() {
        trackerFacade.send(
            TapButton(
                Display.UPGRADE,
                ButtonLabel.UPGRADE_MAIL_SUBMIT,
                param.id
            )
        )
    }

    /**
     * Returns null, so this screen offers no view for any shared key.
     */
    override fun findSharedView(key: String): View? {
        return null
    }

    private fun validateMailAddress(mailString: String): Boolean {
        return mailString.isMailAddress()
    }

    override fun onResume() {
        // nop
    }

    override fun onDestroy() {
        // nop
    }

    override fun onPause() {
        // nop
    }
}
