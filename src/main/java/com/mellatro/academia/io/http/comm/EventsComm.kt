/*
 * Declares the event calls: fetching one event, four paged event lists, a participant list, a
 * summary, and the reservation steps. Every paged list comes back wrapped in a Retrofit Result, so
 * HTTP failures reach the caller as values. Reservation is split into separate calls. begin
 * returns an EventApplicationConfirmationDto. commit and cancel each take an applicationId
 * alongside the event and form ids.
 */
package com.mellatro.academia.io.http.comm

import com.mellatro.academia.io.http.dto.EventApplicationConfirmationDto
import com.mellatro.academia.io.http.dto.EventDto
import com.mellatro.academia.io.http.dto.EventReservationRequestDto
import com.mellatro.academia.io.http.dto.EventSummaryDto
import com.mellatro.academia.io.http.dto.UserDto
import com.mellatro.academia.params.PageRequestParam

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.adapter.rxjava2.Result

interface EventsComm {
    fun get(id: Long): Single<EventDto>

    fun archived(param: PageRequestParam): Single<Result<List<EventDto>>>

    fun reserved(param: PageRequestParam): Single<Result<List<EventDto>>>

    fun scheduled(param: PageRequestParam): Single<Result<List<EventDto>>>

    /**
     * Returns a confirmation object rather than completing bare, unlike commit and cancel.
     */
    fun begin(id: Long, formId: Long): Single<EventApplicationConfirmationDto>

    fun commit(id: Long, formId: Long, applicationId: Long,
               request: EventReservationRequestDto): Completable

    fun cancel(id: Long, formId: Long, applicationId: Long): Completable

    fun owned(param: PageRequestParam): Single<Result<List<EventDto>>>

    fun summary(): Single<EventSummaryDto>

    /**
     * Pages through the participants of the event given by id.
     */
    fun participants(id: Long, param: PageRequestParam): Single<Result<List<UserDto>>>

}
