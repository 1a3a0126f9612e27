/*
 * Declares the current user's state: auth record, profile, credential, session and token strings,
 * playback rate, capture flag and a professor cache keyed by Long, plus init, clear and membership
 * queries.
 */
package com.mellatro.academia.util.user

import android.util.LongSparseArray

import com.mellatro.academia.model.AuthUser
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PlayBackRateType

interface AcademiaUserManager {
    fun init()

    fun clear()

    fun isAcademiaUser(): Boolean

    fun isAuthorized(): Boolean

    fun getAcademiaStatus(): String

    var authUser: AuthUser

    var self: User

    var credential: String

    var npSession: String

    var token: String

    var playbackRate: PlayBackRateType

    var permitCapture: Boolean

    val professorCache: LongSparseArray<User>
}
