/*
 * Declares the calls for another user by id: profile, participated events, tags, mutes and
 * connections. The paged lists come back in a Retrofit Result, so HTTP failures arrive as values.
 * Tag and mute changes return Completable.
 */
package com.mellatro.academia.io.http.comm

import com.mellatro.academia.io.http.dto.EventDto
import com.mellatro.academia.io.http.dto.MuteRequestDto
import com.mellatro.academia.io.http.dto.TagDto
import com.mellatro.academia.io.http.dto.UserConnectionDto
import com.mellatro.academia.io.http.dto.UserDto
import com.mellatro.academia.io.http.dto.UserProfileDto
import com.mellatro.academia.io.http.dto.UserTagDto
import com.mellatro.academia.io.http.dto.UserTagUpdateRequestDto
import com.mellatro.academia.params.PageRequestParam

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.adapter.rxjava2.Result

interface UsersComm {
    fun user(id: Long): Single<UserDto>

    fun profile(id: Long): Single<UserProfileDto>

    fun participated(id: Long, param: PageRequestParam): Single<Result<List<EventDto>>>

    /**
     * Takes no id and returns the full tag list, unlike getUserTags.
     */
    fun getTags(): Single<List<TagDto>>

    fun getUserTags(id: Long): Single<List<UserTagDto>>

    fun updateUserTags(id: Long, request: UserTagUpdateRequestDto): Completable

    /**
     * Pages through the users muted by the user given by id.
     */
    fun getMutedUsers(id: Long, param: PageRequestParam): Single<Result<List<UserDto>>>

    fun postMutedUser(id: Long, request: MuteRequestDto): Completable

    /**
     * id names the user who muted someone, and targetId names the muted user to remove.
     */
    fun deleteMutedUser(id: Long, targetId: Long): Completable

    fun connections(id: Long, param: PageRequestParam): Single<Result<List<UserConnectionDto>>>

}
