/*
 * Wraps the notification calls of AuthenticatedUserComm as Rx streams that subscribe on the IO
 * scheduler and deliver on the main thread. A page of notifications becomes a Paginatable built
 * from the mapped body and the response headers. The status fetch maps the response to
 * NotificationStatus, and the status update sends the current UTC time. No state is kept besides
 * the injected comm.
 */
package com.mellatro.academia.usecase.impl

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.responseBody
import com.mellatro.academia.extension.responseHeaders
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.comm.AuthenticatedUserComm
import com.mellatro.academia.io.http.dto.NotificationStatusUpdateRequestDto
import com.mellatro.academia.model.Notification
import com.mellatro.academia.model.NotificationStatus
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.usecase.NotificationFacade

import io.reactivex.Completable
import io.reactivex.Single

import org.threeten.bp.ZonedDateTime
import org.threeten.bp.ZoneOffset

/**
 * 通知関連のユースケースの実装
 */
class NotificationFacadeImpl(
    private val authenticatedUserComm: AuthenticatedUserComm
) : NotificationFacade {

    override fun get(param: PageRequestParam): Single<Paginatable<Notification>> {
        return authenticatedUserComm.notifications(param)
            .map { result ->
                val models = result.responseBody()?.map { Notification.from(it) }
                val headers = result.responseHeaders()
                // When responseBody() yields null, models stays null and is passed to Paginatable
                // unchanged, together with the headers.
                Paginatable(models, headers)
            }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun getStatus(): Single<NotificationStatus> {
        return authenticatedUserComm.getNotificationsStatus()
            .map { NotificationStatus.from(it) }
            .subscribeOnIo()
            .observeOnMainThread()
    }

    override fun updateStatus(): Completable {
        // The time is read when updateStatus() is called, not on subscribe, so re-subscribing the
        // returned Completable resends the same instant.
        val time = ZonedDateTime.now(ZoneOffset.UTC)
        return authenticatedUserComm.updateNotificationsStatus(NotificationStatusUpdateRequestDto(time))
            .subscribeOnIo()
            .observeOnMainThread()
    }
}
