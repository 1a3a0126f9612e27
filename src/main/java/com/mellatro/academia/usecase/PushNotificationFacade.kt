/*
 * Declares display of incoming push messages and management of subscribed topics. Display calls
 * return nothing, while topic calls return RxJava types.
 */
package com.mellatro.academia.usecase

import com.google.firebase.messaging.RemoteMessage
import com.mellatro.academia.model.PushNotification
import com.mellatro.academia.model.PushNotificationTopic
import io.reactivex.Completable
import io.reactivex.Single

interface PushNotificationFacade {

    /**
     * One overload takes a Firebase RemoteMessage as received, and the other takes an app
     * PushNotification model.
     */
    fun notify(message: RemoteMessage)

    fun notify(push: PushNotification)

    fun hide()

    fun hide(id: Int)

    fun hasChildNotification(): Boolean

    fun apply(topics: List<PushNotificationTopic>): Completable

    fun get(): Single<List<PushNotificationTopic>>

}
