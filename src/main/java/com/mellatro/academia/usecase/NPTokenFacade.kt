/*
 * Declares a token update, either as a Completable or as a blocking call that returns the
 * AcademiaToken.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.AcademiaToken
import io.reactivex.Completable

interface NPTokenFacade {

    fun update(): Completable

    fun blockingUpdate(): AcademiaToken
}
