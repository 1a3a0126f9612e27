/*
 * Fetches professor data through ProfessorsComm, maps the DTOs into models, and on success puts
 * each resulting User into manager.professorCache keyed by uid. Paged queries build a Paginatable
 * from the mapped body and the response headers. doOnSuccess sits before observeOnMainThread, so
 * the cache writes happen before results move to the main thread. Every stream subscribes on IO.
 */
package com.mellatro.academia.usecase.impl

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.responseBody
import com.mellatro.academia.extension.responseHeaders
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.comm.ProfessorsComm
import com.mellatro.academia.model.ProfessorSummary
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.params.ProfessorSortType
import com.mellatro.academia.usecase.ProfessorsFacade
import com.mellatro.academia.util.user.AcademiaUserManager

import io.reactivex.Single

/**
 * プロフェッサー関連のユースケースの実装
 */
class ProfessorsFacadeImpl(
    private val manager: AcademiaUserManager,
    private val professorsComm: ProfessorsComm
) : ProfessorsFacade {

    override fun summary(id: Long): Single<ProfessorSummary> {
        return professorsComm.summary(id)
            .map { ProfessorSummary.from(it) }
            .doOnSuccess {
                // Only the nested professor is cached, under its uid; the rest of the summary is
                // not stored.
                manager.professorCache.put(it.professor.uid, it.professor)
            }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun get(id: Long): Single<User> {
        return professorsComm.get(id)
            .map { User.from(it) }
            .doOnSuccess {
                // The cache key is the model's uid, not the id argument used for the request.
                manager.professorCache.put(it.uid, it)
            }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun get(sortType: ProfessorSortType, param: PageRequestParam): Single<Paginatable<User>> {
        return professorsComm.get(sortType, param)
            .map { result ->
                val models = result.responseBody()?.map { User.from(it) }
                val headers = result.responseHeaders()
                Paginatable(models, headers)
            }
            .doOnSuccess { paginatable ->
                paginatable.models?.forEach {
                    // A null body leaves models null, so nothing is cached; otherwise each
                    // professor on the page is cached on its own.
                    manager.professorCache.put(it.uid, it)
                }
            }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun recommend(param: PageRequestParam): Single<Paginatable<User>> {
        return professorsComm.recommend(param)
            .map { result ->
                val models = result.responseBody()?.map { User.from(it) }
                val headers = result.responseHeaders()
                Paginatable(models, headers)
            }
            .doOnSuccess { paginatable ->
                paginatable.models?.forEach {
                    // This mirrors the sorted listing: recommended professors go into the same
                    // cache, so both lists feed one shared store.
                    manager.professorCache.put(it.uid, it)
                }
            }
            .subscribeOnIo()
            .observeOnMainThread()
    }
}
