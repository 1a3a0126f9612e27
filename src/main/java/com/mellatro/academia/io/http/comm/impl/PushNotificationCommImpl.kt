/*
 * Exposes three operations as Rx types: reading push-notification topics, updating topics and
 * registering a device. Each method forwards straight to a private annotated HTTP interface that
 * the client turns into a service. That service is created on the first call and then reused by
 * all three methods.
 */
package com.mellatro.academia.io.http.comm.impl

import com.mellatro.academia.annotation.Authenticate
import com.mellatro.academia.io.http.client.AcademiaPicksApiClient
import com.mellatro.academia.io.http.comm.PushNotificationComm
import com.mellatro.academia.io.http.dto.DeviceUpdateRequestDto
import com.mellatro.academia.io.http.dto.PushNotificationTopicDto
import com.mellatro.academia.io.http.dto.PushNotificationTopicUpdateRequestDto

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST

class PushNotificationCommImpl(private val client: AcademiaPicksApiClient) : PushNotificationComm {

    /**
     * Built by client.create on first access. Kotlin's lazy synchronizes that first build, so
     * concurrent first calls share one instance.
     */
    private val pushNotificationService: PushNotificationService by lazy {
        client.create(PushNotificationService::class.java)
    }

    override fun get(): Single<List<PushNotificationTopicDto>> {
        return pushNotificationService.get()
    }

    /**
     * Sends the whole list as one JSON array in a PATCH body. The Completable carries no response
     * data, only success or failure.
     */
    override fun apply(topics: List<PushNotificationTopicUpdateRequestDto>): Completable {
        return pushNotificationService.apply(topics)
    }

    override fun register(device: DeviceUpdateRequestDto): Completable {
        return pushNotificationService.register(device)
    }

    private interface PushNotificationService {

        @GET("/v1/push-notification/topics")
        @Authenticate
        fun get(): Single<List<PushNotificationTopicDto>>

        @Headers("Content-Type: application/json")
        @PATCH("/v1/push-notification/topics")
        @Authenticate
        fun apply(@Body request: List<PushNotificationTopicUpdateRequestDto>): Completable

        @POST("/v1/push-notification/devices")
        @Headers("Content-Type: application/json")
        @Authenticate
        fun register(@Body device: DeviceUpdateRequestDto): Completable
    }
}
