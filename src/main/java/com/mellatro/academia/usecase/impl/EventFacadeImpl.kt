/*
 * Exposes the event HTTP calls of EventsComm as reactive streams of app models, converting each
 * response DTO through the model's from function. Every chain ends with subscribeOnIo then
 * observeOnMainThread. Single-item calls map the body directly, while paged listings wrap the
 * mapped body and the response headers in a Paginatable. The paged get picks one of four private
 * helpers by EventListParamType; they differ only in the EventsComm call. begin returns an
 * EventApplicationConfirmation, while commit and cancel take the event and form ids plus an
 * applicationId.
 */
package com.mellatro.academia.usecase.impl

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.responseBody
import com.mellatro.academia.extension.responseHeaders
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.comm.EventsComm
import com.mellatro.academia.io.http.dto.EventReservationRequestDto
import com.mellatro.academia.model.Event
import com.mellatro.academia.model.EventApplicationConfirmation
import com.mellatro.academia.model.EventSummary
import com.mellatro.academia.model.User
import com.mellatro.academia.params.EventListParamType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.usecase.EventFacade
import io.reactivex.Completable
import io.reactivex.Single

class EventFacadeImpl(
    private val eventsComm: EventsComm
) : EventFacade {

    override fun summary(): Single<EventSummary> =
        eventsComm.summary()
            .map { EventSummary.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()

    override fun get(id: Long): Single<Event> =
        eventsComm.get(id)
            .map { Event.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()

    override fun get(type: EventListParamType, param: PageRequestParam): Single<Paginatable<Event>> {
        // The when has no else branch, so it must cover every EventListParamType value; a new
        // constant will not compile until a branch is added here.
        return when (type) {
            EventListParamType.OWNED -> owned(param)
            EventListParamType.RESERVED -> reserved(param)
            EventListParamType.SCHEDULED -> scheduled(param)
            EventListParamType.ARCHIVED -> archived(param)
        }
    }

    override fun participants(id: Long, param: PageRequestParam): Single<Paginatable<User>> =
        eventsComm.participants(id, param)
            .map {
                // When responseBody() yields null, the items handed to Paginatable are null, not
                // an empty list. Headers are passed on exactly as responseHeaders() returns them.
                Paginatable(
                    it.responseBody()?.map { dto -> User.from(dto) },
                    it.responseHeaders()
                )
            }
            .subscribeOnIo()
            .observeOnMainThread()

    override fun begin(
        id: Long,
        formId: Long
    ): Single<EventApplicationConfirmation> =
        eventsComm.begin(id, formId)
            .map { EventApplicationConfirmation.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()


    override fun commit(
        id: Long,
        formId: Long,
        applicationId: Long,
        token: String
    ): Completable =
        eventsComm.commit(
            id,
            formId,
            applicationId,
            EventReservationRequestDto(token)
        ).subscribeOnIo()
            .observeOnMainThread()

    override fun cancel(
        id: Long,
        formId: Long,
        applicationId: Long
    ): Completable =
        eventsComm.cancel(id, formId, applicationId)
            .subscribeOnIo()
            .observeOnMainThread()

    /**
     * This body-and-headers mapping is repeated in reserved, scheduled and archived, so a change
     * to page mapping must be made in all four.
     */
    private fun owned(param: PageRequestParam): Single<Paginatable<Event>> =
        eventsComm.owned(param)
            .map {
                Paginatable(
                    it.responseBody()?.map { dto -> Event.from(dto) },
                    it.responseHeaders()
                )
            }
            .subscribeOnIo()
            .observeOnMainThread()

    private fun reserved(param: PageRequestParam): Single<Paginatable<Event>> =
        eventsComm.reserved(param)
            .map {
                Paginatable(
                    it.responseBody()?.map { dto -> Event.from(dto) },
                    it.responseHeaders()
                )
            }
            .subscribeOnIo()
            .observeOnMainThread()

    private fun scheduled(param: PageRequestParam): Single<Paginatable<Event>> =
        eventsComm.scheduled(param)
            .map {
                Paginatable(
                    it.responseBody()?.map { dto -> Event.from(dto) },
                    it.responseHeaders()
                )
            }
            .subscribeOnIo()
            .observeOnMainThread()

    private fun archived(param: PageRequestParam): Single<Paginatable<Event>> =
        eventsComm.archived(param)
            .map {
                Paginatable(
                    it.responseBody()?.map { dto -> Event.from(dto) },
                    it.responseHeaders()
                )
            }
            .subscribeOnIo()
            .observeOnMainThread()
}
