/*
 * Loads the home summary and stores each professor in the user manager's professorCache keyed by
 * uid.
 */
package com.mellatro.academia.usecase.impl

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.comm.HomeComm
import com.mellatro.academia.model.Summary
import com.mellatro.academia.usecase.HomeFacade
import com.mellatro.academia.util.user.AcademiaUserManager

import io.reactivex.Single

class HomeFacadeImpl(
    private val homeComm: HomeComm,
    private val manager: AcademiaUserManager
) : HomeFacade {

    override fun summary(): Single<Summary> {
        return homeComm.summary()
            .subscribeOnIo()
            .observeOnMainThread()
            .map { Summary.from(it) }
            .doOnSuccess { summary ->
                summary.professors.forEach { professor ->
                    manager.professorCache.put(professor.uid, professor)
                }
            }
    }
}
