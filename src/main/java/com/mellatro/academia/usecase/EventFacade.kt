/*
 * Declares event calls: a summary, paged lists filtered by list type, a single event, its
 * participants, and an application flow of begin, then commit or cancel.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationConfirmation
import com.mellatro.academia.model.EventSummary
import com.mellatro.academia.model.User
import com.mellatro.academia.params.EventListParamType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import io.reactivex.Completable
import io.reactivex.Single

interface EventFacade {

    fun summary(): Single<EventSummary>

    /**
     * When no paging is given, a new PageRequestParam() is used.
     */
    fun get(type: EventListParamType, param: PageRequestParam = PageRequestParam()): Single<Paginatable<Event>>

    fun get(id: Long): Single<Event>

    fun participants(id: Long, param: PageRequestParam = PageRequestParam()): Single<Paginatable<User>>

    /**
     * begin yields a confirmation for an event's form. commit or cancel then take the same event
     * and form ids plus an application id, and commit also takes a token.
     */
    fun begin(id: Long, formId: Long): Single<EventApplicationConfirmation>

    fun commit(id: Long, formId: Long, applicationId: Long, token: String): Completable

    fun cancel(id: Long, formId: Long, applicationId: Long): Completable
}
