/*
 * Holds a user profile built from UserProfileDto; the icon, connections and events are turned into
 * models there, and realTitle works out the title line shown for the user.
 */
package com.mellatro.academia.model

import com.mellatro.academia.io.http.dto.UserProfileDto

/**
 * ユーザーのプロフィール情報
 */
data class UserProfile(
    val id: Long?,
    val displayName: String?,
    val displayTitle: String?,
    val company: String?,
    val title: String?,
    val icon: UserIcon?,
    val profile: String?,
    val tickets: Long?,
    val connections: List<UserConnection>?,
    val participatedEvents: List<Event>?
) {

    /**
     * Company and title joined by a space, blank parts skipped; displayTitle (or "") when both are
     * blank.
     */
    val realTitle: String by lazy {
        // Example: company "ABC" with title "Manager" gives "ABC Manager"; the same company with a
        // blank title gives "ABC"; if both are null, displayTitle is used.
        listOfNotNull(company, title).filter { it.isNotBlank() }.joinToString(" ")
            .ifEmpty { displayTitle.orEmpty() }
    }

    companion object {
        /**
         * The icon and both lists stay null when the DTO's are null; the mapping runs only on
         * values that are present.
         */
        fun from(dto: UserProfileDto) = UserProfile(
            id = dto.id,
            displayName = dto.displayName,
            displayTitle = dto.displayTitle,
            company = dto.company,
            title = dto.title,
            icon = dto.icon?.let { UserIcon.from(it) },
            profile = dto.profile,
            tickets = dto.tickets,
            connections = dto.connections?.map { UserConnection.from(it) },
            participatedEvents = dto.participatedEvents?.map { Event.from(it) }
        )
    }
}
