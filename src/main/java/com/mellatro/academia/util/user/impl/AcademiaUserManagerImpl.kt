/*
 * Keeps the signed-in user's state. The auth user, credential, session and token are read and
 * written through delegates built on the key-value store, and the last three also get the crypt
 * client and one shared lock. The profile, playback rate, capture flag and professor cache live
 * only in memory. init fills an empty credential from a content provider's auth column, and clear
 * empties the stored strings and resets both user models.
 */
package com.mellatro.academia.util.user.impl

import android.content.Context
import android.net.Uri
import android.util.LongSparseArray

import com.mellatro.academia.R
import com.mellatro.academia.extension.query
import com.mellatro.academia.io.delegate.AuthUserDelegate
import com.mellatro.academia.io.delegate.NPSessionDelegate
import com.mellatro.academia.io.delegate.TokenDelegate
import com.mellatro.academia.io.delegate.UserCredentialDelegate
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.AuthUser
import com.mellatro.academia.model.User
import com.mellatro.academia.params.PlayBackRateType
import com.mellatro.academia.params.UserRole
import com.mellatro.academia.util.crypt.CryptClient
import com.mellatro.academia.util.json.JsonParser
import com.mellatro.academia.util.user.AcademiaUserManager

import java.util.concurrent.locks.ReentrantLock

import timber.log.Timber

class AcademiaUserManagerImpl(
    val context: Context,
    val parser: JsonParser,
    val kvs: KVSClient,
    crypt: CryptClient
) : AcademiaUserManager {
    /**
     * The credential, session and token delegates all receive this one lock, while the auth user
     * delegate gets none.
     */
    private val lock = ReentrantLock()

    private val authUserDelegate = AuthUserDelegate(kvs)
    override var authUser: AuthUser by authUserDelegate

    override var self: User = User.empty()

    private val credentialDelegate = UserCredentialDelegate(lock, crypt, kvs)
    override var credential: String by credentialDelegate

    private val npSessionDelegate = NPSessionDelegate(lock, crypt, kvs)
    override var npSession: String by npSessionDelegate

    private val tokenDelegate = TokenDelegate(lock, crypt, kvs)
    override var token: String by tokenDelegate

    override var playbackRate: PlayBackRateType = PlayBackRateType.NORMAL

    override var permitCapture: Boolean = false

    override val professorCache = LongSparseArray<User>()

    override fun isAcademiaUser(): Boolean {
        // Only the MEMBER and ADMIN roles count, and any other role returns false.
        return when (authUser.role) {
            UserRole.MEMBER,
            UserRole.ADMIN -> true
            else -> false
        }
    }

    override fun isAuthorized(): Boolean {
        // Both values are read through their delegates, and either one being empty means the user
        // is not authorized.
        return credential.isNotEmpty() && token.isNotEmpty()
    }

    override fun getAcademiaStatus(): String {
        // The role is checked first, so a member who has also paid is reported as an academia
        // member, not premium.
        return if (isAcademiaUser()) {
            context.getString(R.string.academia_member)
        } else if (self.isPaid()) {
            context.getString(R.string.premium_member)
        } else {
            context.getString(R.string.normal_member)
        }
    }

    override fun clear() {
        // After this, isAuthorized returns false, and a later init queries the provider again
        // because the credential is empty.
        token = ""
        credential = ""
        npSession = ""
        self = User.empty()
        authUser = AuthUser.empty()
    }

    override fun init() {
        refreshCredentialIfNeeded()
    }

    // Takes the "auth" column from the credential provider when no credential is stored yet
    private fun refreshCredentialIfNeeded() {
        // A credential that is already stored is never replaced here.
        if (credential.isNotEmpty()) return

        try {
            val uri = Uri.parse(AUTHORITIES)
            // A null cursor leaves the credential empty, and use closes the cursor even if reading
            // throws.
            context.contentResolver.query(uri)?.use {
                // The labelled break leaves both loops at the first column named auth, matched
                // case-insensitively, in the first row that has one.
                rows@ while (it.moveToNext()) {
                    for (index in 0 until it.columnCount) {
                        if ("auth".equals(it.getColumnName(index), ignoreCase = true)) {
                            credential = it.getString(index)
                            break@rows
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            // Only a SecurityException is caught and logged, and the credential then stays empty.
            Timber.e(e)
        }
    }

    companion object {
        private const val AUTHORITIES = "content://com.mellatro.credential"
    }
}
