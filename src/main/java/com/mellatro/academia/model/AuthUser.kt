package com.mellatro.academia.model

import com.mellatro.academia.io.http.dto.AuthUserDto
import com.mellatro.academia.params.UserRole

/**
 * The signed-in user's id and role. empty() has no id, and isEmpty() is true only then.
 */
data class AuthUser(
    val id: Long?,
    val role: UserRole?
) {

    fun isEmpty(): Boolean = id == null

    companion object {

        fun empty() = AuthUser(id = null, role = null)

        /**
         * Role text is matched ignoring case; unknown text becomes GUEST and a missing one stays
         * null.
         */
        fun from(dto: AuthUserDto) = AuthUser(
            id = dto.id,
            role = dto.role?.let { UserRole.of(it) }
        )
    }
}
