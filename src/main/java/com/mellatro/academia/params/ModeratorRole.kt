/*
 * Moderator roles, looked up by declaration index: 0 is OWNER, 2 is MEMBER.
 */
package com.mellatro.academia.params

/**
 * コメントモデレーター権限
 */
enum class ModeratorRole {
    OWNER,
    ADMIN,
    MEMBER;

    companion object {
        fun of(index: Int) = ModeratorRole.values()[index]
    }
}
