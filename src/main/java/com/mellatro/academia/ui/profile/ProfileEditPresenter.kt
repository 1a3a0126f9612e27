/*
 * Sends profile loads, saves and image uploads through NPUserFacade and passes each result to the
 * view. Dependencies come from the view's Kodein container. Every stream is bound to this
 * observer's lifecycle, which the view receives in init. Failures are turned into
 * HttpErrorResponse with the injected parser before reaching onFailed.
 */
package com.mellatro.academia.ui.profile

import android.net.Uri
import com.mellatro.academia.R
import com.mellatro.academia.extension.toHttpError
import com.mellatro.academia.model.NPProfile
import com.mellatro.academia.usecase.NPUserFacade
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.observer.RxLifecycleObserver
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.subscribeBy
import okio.buffer
import okio.source
import org.kodein.di.generic.instance
import java.io.File

class ProfileEditPresenter(val view: ProfileEditContract.View) : RxLifecycleObserver(), ProfileEditContract.Presenter {

    /**
     * Taken from the view, so the instances below resolve from the view's container.
     */
    override val kodein = view.kodein

    private val npUserFacade: NPUserFacade by instance()
    private val parser: JsonParser by instance()

    /**
     * Registers this presenter with the view's lifecycle, which bindToLifecycle relies on to end
     * subscriptions.
     */
    init { view.bindLifecycle(this) }

    override fun getProfile() {
        npUserFacade.getProfile()
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onSuccess = { view.onGetProfile(it) }
            )
    }

    override fun updateProfile(profile: NPProfile) {
        npUserFacade.updateProfile(profile)
            .bindToLifecycle(this)
            .subscribeBy(
                onError = { view.onFailed(it.toHttpError(parser)) },
                onComplete = { view.onComplete() }
            )
    }

    override fun updateProfileIcon(uri: Uri) {

        // A Uri with no path does nothing: no request is made and no view callback fires.
        uri.path?.let { path ->

            npUserFacade.updateProfileIcon(readFile(path))
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = { view.onFailed(it.toHttpError(parser)) },
                    onComplete = { view.showSuccess(R.string.imagePickSuccess) }
                )
        }
    }

    override fun updateProfileCover(uri: Uri) {

        uri.path?.let { path ->

            npUserFacade.updateProfileCover(readFile(path))
                .bindToLifecycle(this)
                .subscribeBy(
                    onError = { view.onFailed(it.toHttpError(parser)) },
                    onComplete = { view.showSuccess(R.string.imagePickSuccess) }
                )
        }
    }

    /**
     * Reads the whole file into memory on the caller's thread before any request is made, and use
     * closes the source even if reading throws.
     */
    private fun readFile(path: String): ByteArray = File(path).source().buffer()
        .use { it.readByteArray() }
}
