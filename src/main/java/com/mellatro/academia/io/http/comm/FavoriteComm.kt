/*
 * Declares paged listing, registration, update and deletion of favorites. Every call is scoped by
 * a userId. Listing returns a Result-wrapped page; the writes return Completable.
 */
package com.mellatro.academia.io.http.comm

import com.mellatro.academia.io.http.dto.FavoriteDto
import com.mellatro.academia.io.http.dto.FavoriteRequestDto
import com.mellatro.academia.io.http.dto.FavoriteUpdateRequestDto
import com.mellatro.academia.params.PageRequestParam

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.adapter.rxjava2.Result

interface FavoriteComm {
    fun get(userId: Long, param: PageRequestParam): Single<Result<List<FavoriteDto>>>

    fun register(userId: Long, request: FavoriteRequestDto): Completable

    fun delete(userId: Long, favoriteId: Long): Completable

    /**
     * Unlike delete, update takes no favoriteId; only the request body accompanies the userId.
     */
    fun update(userId: Long, request: FavoriteUpdateRequestDto): Completable

}
