/*
 * Declares one call that emits the home summary as a Single.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.Summary
import io.reactivex.Single

interface HomeFacade {

    fun summary(): Single<Summary>
}
