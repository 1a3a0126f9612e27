/*
 * Maps a status label text to the string and color resources for an event badge; labels with no
 * match fall back to UNAVAILABLE.
 */
package com.mellatro.academia.params

import com.mellatro.academia.R

/**
 * status is the exact label text that of compares against. CAPACITY_FILLED and TERMINATED share
 * one color resource but keep separate strings.
 */
enum class EventStatus(private val status: String, val stringResId: Int, val colorResId: Int) {
    CAPACITY_AVAILABLE("capacity.available", R.string.event_capacity_available, R.color.acBadgeStatusBg1),
    CAPACITY_LIMITED("capacity.limited", R.string.event_capacity_limited, R.color.acBadgeStatusBg2),
    CAPACITY_ACCEPTABLE("capacity.acceptable", R.string.event_capacity_acceptable, R.color.acBadgeStatusBg3),
    LOTTERY("lottery", R.string.event_lottery, R.color.acBadgeStatusBg4),
    CAPACITY_FULL("capacity.full", R.string.event_capacity_full, R.color.acBadgeStatusBg6),
    WAITING("waiting", R.string.event_waiting, R.color.acBadgeStatusBg5),
    RESERVED("reserved", R.string.event_reserved, R.color.acBadgeStatusBg7),
    CAPACITY_FILLED("capacity.filled", R.string.event_capacity_filled, R.color.acBadgeStatusBg8),
    TERMINATED("terminated", R.string.event_terminated, R.color.acBadgeStatusBg8),
    PARTICIPATED("participated", R.string.event_participated, R.color.acBadgeStatusBg9),
    UNAVAILABLE("unavailable", R.string.event_unavailable, R.color.acTextColorSub)
    ;
    companion object {
        /**
         * The match is exact and case-sensitive and checks constants in declaration order.
         * "capacity.full" gives CAPACITY_FULL, while "Capacity.Full" or any unknown text gives
         * UNAVAILABLE.
         */
        fun of(labelName: String) = values().firstOrNull { it.status == labelName } ?: UNAVAILABLE
    }
}
