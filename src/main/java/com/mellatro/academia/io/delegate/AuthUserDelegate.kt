/*
 * Property delegate for the signed-in AuthUser, stored in KVS as a uid plus a role ordinal and
 * cached in memory once a non-empty user is seen. Setting a value also updates the Crashlytics
 * identifiers.
 */
package com.mellatro.academia.io.delegate

import com.crashlytics.android.Crashlytics
import com.mellatro.academia.io.persistence.kvs.client.KVSClient
import com.mellatro.academia.model.AuthUser
import com.mellatro.academia.params.UserRole

import kotlin.reflect.KProperty

class AuthUserDelegate(
        private val kvs: KVSClient
) {

    @Volatile
    private var authUser: AuthUser = AuthUser.empty()

    operator fun getValue(thisRef: Any?, property: KProperty<*>): AuthUser = when {

        !authUser.isEmpty() -> authUser

        // A stored uid of 0 means no user. The empty result is not cached, so KVS is checked again
        // on the next read.
        kvs.userDomestic.uid == 0L -> AuthUser.empty()

        else -> {
            authUser = AuthUser(
                    id = kvs.userDomestic.uid,
                    role = UserRole.of(kvs.userDomestic.role)
            )
            authUser
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: AuthUser) {

        when {
            value.isEmpty() -> {
                Crashlytics.setUserIdentifier("")
                Crashlytics.setString("Role", "")
            }

            else -> {
                Crashlytics.setUserIdentifier("${value.id ?: 0L}")
                Crashlytics.setString("Role", (value.role ?: UserRole.GUEST).name)
            }
        }

        authUser = value
        // A null id is stored as 0 and a null role as the GUEST ordinal.
        kvs.userDomestic.uid = authUser.id ?: 0L
        kvs.userDomestic.role = authUser.role?.ordinal ?: UserRole.GUEST.ordinal
    }
}
