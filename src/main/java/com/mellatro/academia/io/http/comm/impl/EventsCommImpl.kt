/*
 * Connects event features to HTTP endpoints under /v1/events: a summary, single events, four paged
 * listings, participant lists and application handling on an event's form. Three Retrofit
 * interfaces group these endpoints, and each is created from the shared client on first use. Every
 * public method unpacks PageRequestParam into page and limit where needed and returns the Single
 * or Completable as is. begin is a POST that returns a confirmation object. commit (a PUT with a
 * reservation body) and cancel (a DELETE) both address an application by its id alongside the
 * event and form ids.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.comm.EventsComm
import com.mellatro.academia.io.http.dto.EventApplicationConfirmationDto
import com.mellatro.academia.io.http.dto.EventDto
import com.mellatro.academia.io.http.dto.EventReservationRequestDto
import com.mellatro.academia.io.http.dto.EventSummaryDto
import com.mellatro.academia.io.http.dto.UserDto
import com.mellatro.academia.params.PageRequestParam

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Events API 通信
 */
class EventsCommImpl(private val client: AcademiaPicksApiClient) : EventsComm {
    /**
     * Event reads; every endpoint here is a GET. The list endpoints return Result, so callers see
     * the raw response rather than only the parsed list.
     */
    private interface EventsService {
        @Authenticate
        @GET("/v1/events/summary")
        fun summary(): Single<EventSummaryDto>

        /**
         * {id} is filled from id, so get(7) requests /v1/events/7.
         */
        @Authenticate
        @GET("/v1/events/{id}")
        fun get(@Path("id") id: Long): Single<EventDto>

        /**
         * page and limit are sent as query parameters, so page 2 and limit 20 give
         * /v1/events/owned?page=2&limit=20. The four list endpoints below differ only in their
         * path.
         */
        @Authenticate
        @GET("/v1/events/owned")
        fun owned(
                @Query("page") page: Int,
                @Query("limit") limit: Int
        ): Single<Result<List<EventDto>>>

        @Authenticate
        @GET("/v1/events/reserved")
        fun reserved(
                @Query("page") page: Int,
                @Query("limit") limit: Int
        ): Single<Result<List<EventDto>>>

        @Authenticate
        @GET("/v1/events/scheduled")
        fun scheduled(
                @Query("page") page: Int,
                @Query("limit") limit: Int
        ): Single<Result<List<EventDto>>>

        @Authenticate
        @GET("/v1/events/archived")
        fun archived(
                @Query("page") page: Int,
                @Query("limit") limit: Int
        ): Single<Result<List<EventDto>>>
    }

    /**
     * Participants of one event: the event id goes in the path, while page and limit go in the
     * query.
     */
    private interface ParticipantsService {
        @Authenticate
        @GET("/v1/events/{id}/participants")
        fun participants(
                @Path("id") id: Long,
                @Query("page") page: Int,
                @Query("limit") limit: Int
        ): Single<Result<List<UserDto>>>
    }

    private interface EventApplicationFormService {
        @Authenticate
        @POST("/v1/events/{id}/forms/{form-id}/applications")
        fun begin(
                @Path("id") id: Long,
                @Path("form-id") formId: Long
        ): Single<EventApplicationConfirmationDto>

        /**
         * The PUT carries the reservation body to the application named by all three ids. It
         * completes on a successful status and reports failure as an error without reading a body.
         */
        @Authenticate
        @PUT("/v1/events/{id}/forms/{form-id}/applications/{application-id}")
        fun commit(
                @Path("id") id: Long,
                @Path("form-id") formId: Long,
                @Path("application-id") applicationId: Long,
                @Body request: EventReservationRequestDto
        ): Completable

        /**
         * Uses the same three-id path as commit but sends a DELETE with no body.
         */
        @Authenticate
        @DELETE("/v1/events/{id}/forms/{form-id}/applications/{application-id}")
        fun cancel(
                @Path("id") id: Long,
                @Path("form-id") formId: Long,
                @Path("application-id") applicationId: Long
        ): Completable
    }

    /**
     * Each of the three services is built lazily and independently, so using only events never
     * creates the other two.
     */
    private val eventsService: EventsService by lazy {
        client.create(EventsService::class.java)
    }

    private val participantsService: ParticipantsService by lazy {
        client.create(ParticipantsService::class.java)
    }

    private val eventApplicationFormService: EventApplicationFormService by lazy {
        client.create(EventApplicationFormService::class.java)
    }

    override fun summary(): Single<EventSummaryDto> =
            eventsService.summary()

    override fun get(id: Long): Single<EventDto> =
            eventsService.get(id)

    /**
     * Only page and limit are read from param; from is not sent.
     */
    override fun owned(param: PageRequestParam): Single<Result<List<EventDto>>> =
            eventsService.owned(param.page, param.limit)

    override fun reserved(param: PageRequestParam): Single<Result<List<EventDto>>> =
            eventsService.reserved(param.page, param.limit)

    override fun scheduled(param: PageRequestParam): Single<Result<List<EventDto>>> =
            eventsService.scheduled(param.page, param.limit)

    override fun archived(param: PageRequestParam): Single<Result<List<EventDto>>> =
            eventsService.archived(param.page, param.limit)

    /**
     * participants(5, page 1, limit 30) requests /v1/events/5/participants?page=1&limit=30.
     */
    override fun participants(
            id: Long,
            param: PageRequestParam
    ): Single<Result<List<UserDto>>> =
            participantsService.participants(id, param.page, param.limit)

    override fun begin(
            id: Long,
            formId: Long
    ): Single<EventApplicationConfirmationDto> =
            eventApplicationFormService.begin(id, formId)

    /**
     * Parameter order matches the path order (event, form, application), followed by the body.
     */
    override fun commit(
            id: Long,
            formId: Long,
            applicationId: Long,
            request: EventReservationRequestDto
    ): Completable =
            eventApplicationFormService.commit(id, formId, applicationId, request)

    override fun cancel(
            id: Long,
            formId: Long,
            applicationId: Long
    ): Completable =
            eventApplicationFormService.cancel(id, formId, applicationId)
}
