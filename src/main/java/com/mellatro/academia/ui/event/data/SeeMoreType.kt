/*
 * Names the two targets a see-more row can lead to.
 */
package com.mellatro.academia.ui.event.data

enum class SeeMoreType {
    DISCUSSION,
    PARTICIPANTS
}
