/*
 * Tracks which profile image, icon or cover, is being picked, or none.
 */
package com.mellatro.academia.ui.profile.data

enum class ImageSelectProcesses {
    SELECT_PROFILE_ICON,
    SELECT_PROFILE_COVER,
    NONE
}
