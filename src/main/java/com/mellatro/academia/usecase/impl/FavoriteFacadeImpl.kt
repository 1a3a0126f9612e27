/*
 * Wraps the favorite HTTP calls for a user as Rx streams and, after a successful change, sends an
 * UpdateFavoriteEvent on the shared RxBus so listeners can refresh. Each call goes through the
 * subscribeOnIo and observeOnMainThread extensions before its result is mapped or the event is
 * sent. Nothing runs until the returned Single or Completable is subscribed.
 */
package com.mellatro.academia.usecase.impl

import com.mellatro.academia.extension.observeOnMainThread
import com.mellatro.academia.extension.responseBody
import com.mellatro.academia.extension.responseHeaders
import com.mellatro.academia.extension.subscribeOnIo
import com.mellatro.academia.io.http.comm.FavoriteComm
import com.mellatro.academia.io.http.dto.FavoriteRequestDto
import com.mellatro.academia.io.http.dto.FavoriteUpdateRequestDto
import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.FavoriteType
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import com.mellatro.academia.usecase.FavoriteFacade
import com.mellatro.academia.util.observer.bus.RxBus
import com.mellatro.academia.util.observer.event.UpdateFavoriteEvent

import io.reactivex.Completable
import io.reactivex.Single

class FavoriteFacadeImpl(
    private val favoriteComm: FavoriteComm,
    private val bus: RxBus
) : FavoriteFacade {

    override fun get(userId: Long, param: PageRequestParam): Single<Paginatable<Favorite>> {
        return favoriteComm.get(userId, param)
            .subscribeOnIo()
            .observeOnMainThread()
            .map {
                // A missing response body gives a null item list, handed on with the response
                // headers for paging.
                Paginatable(
                    it.responseBody()?.map { Favorite.from(it) },
                    it.responseHeaders()
                )
            }
    }

    override fun register(userId: Long, series: VideoSeries): Completable {
        // register sends the type as its enum name string, whereas update passes the FavoriteType
        // value itself.
        return favoriteComm.register(userId, FavoriteRequestDto(FavoriteType.of(series).name, series.id))
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnComplete { bus.send(UpdateFavoriteEvent()) }
    }

    override fun update(userId: Long, series: VideoSeries, deleted: Boolean): Completable {
        return favoriteComm.update(userId, FavoriteUpdateRequestDto(FavoriteType.of(series), series.id, deleted))
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnComplete { bus.send(UpdateFavoriteEvent()) }
    }

    override fun delete(userId: Long, favoriteId: Long): Completable {
        return favoriteComm.delete(userId, favoriteId)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnComplete { bus.send(UpdateFavoriteEvent()) }
    }
}
