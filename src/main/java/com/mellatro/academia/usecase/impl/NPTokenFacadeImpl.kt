/*
 * Fetches a token from AcademiaTokenComm, converts it to AcademiaToken and stores a non-empty
 * token string in AcademiaUserManager, either through a Completable or by blocking the caller. A
 * null or empty token is not stored, so the manager keeps its previous value, yet both forms still
 * succeed.
 */
package com.mellatro.academia.usecase.impl

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.comm.AcademiaTokenComm
import com.mellatro.academia.model.AcademiaToken
import com.mellatro.academia.usecase.NPTokenFacade
import com.mellatro.academia.util.user.AcademiaUserManager
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.rxkotlin.subscribeBy

class NPTokenFacadeImpl(
    private val academiaTokenComm: AcademiaTokenComm,
    private val manager: AcademiaUserManager
) : NPTokenFacade {

    override fun update(): Completable {
        // setDisposable ties the inner subscription to this Completable, so disposing it cancels
        // the request; observeOnMainThread makes the token write happen on the main thread.
        return Completable.create { emitter: CompletableEmitter ->
            emitter.setDisposable(academiaTokenComm.get()
                .subscribeOnIo()
                .observeOnMainThread()
                .map { t -> AcademiaToken.from(t) }
                .subscribeBy(
                    onError = { emitter.onError(it) },
                    onSuccess = { academiaToken: AcademiaToken ->
                        academiaToken.token
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { manager.token = it }
                        emitter.onComplete()
                    }
                ))
        }
    }

    override fun blockingUpdate(): AcademiaToken {
        // Runs on the calling thread with no scheduler; errors are thrown from blockingGet, and
        // the token is stored in doAfterSuccess, after the value is emitted.
        return academiaTokenComm.get()
            .map { t -> AcademiaToken.from(t) }
            .doAfterSuccess { token ->
                token.token
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { manager.token = it }
            }
            .blockingGet()
    }
}
