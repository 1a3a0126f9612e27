/*
 * Declares paged notification fetching plus reading and updating a notification status, each
 * returned as an RxJava Single or Completable.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.Notification
import com.mellatro.academia.model.NotificationStatus
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import io.reactivex.Completable
import io.reactivex.Single

interface NotificationFacade {

    fun get(
        param: PageRequestParam = PageRequestParam()
    ): Single<Paginatable<Notification>>

    fun getStatus(): Single<NotificationStatus>

    /**
     * Takes no arguments, so what it changes is decided by the implementation.
     */
    fun updateStatus(): Completable
}
