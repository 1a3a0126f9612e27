/*
 * Declares per-user favorite operations on video series: paged listing, registering, updating with
 * a deleted flag, and deleting by favorite id.
 */
package com.mellatro.academia.usecase

import com.mellatro.academia.model.Favorite
import com.mellatro.academia.model.VideoSeries
import com.mellatro.academia.params.PageRequestParam
import com.mellatro.academia.params.Paginatable
import io.reactivex.Completable
import io.reactivex.Single

interface FavoriteFacade {

    fun get(userId: Long, param: PageRequestParam = PageRequestParam()): Single<Paginatable<Favorite>>

    fun register(userId: Long, series: VideoSeries): Completable

    /**
     * update identifies the favorite by series and takes a deleted flag, while delete identifies
     * it by favorite id instead.
     */
    fun update(userId: Long, series: VideoSeries, deleted: Boolean): Completable

    fun delete(userId: Long, favoriteId: Long): Completable
}
