/*
 * Declares push notification calls that register a device, read the available topics and apply
 * topic changes. Reads return a Single, and writes return a Completable.
 */
package com.mellatro.academia.io.http.comm

import com.mellatro.academia.io.http.dto.DeviceUpdateRequestDto
import com.mellatro.academia.io.http.dto.PushNotificationTopicDto
import com.mellatro.academia.io.http.dto.PushNotificationTopicUpdateRequestDto

import io.reactivex.Completable
import io.reactivex.Single

interface PushNotificationComm {
    fun register(device: DeviceUpdateRequestDto): Completable

    fun get(): Single<List<PushNotificationTopicDto>>

    /**
     * Sends every topic update together in one call, as a list.
     */
    fun apply(topics: List<PushNotificationTopicUpdateRequestDto>): Completable

}
