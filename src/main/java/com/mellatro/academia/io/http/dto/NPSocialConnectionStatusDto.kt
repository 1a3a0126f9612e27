/*
 * Holds three nullable flags for Twitter, Facebook and LinkedIn, so a null flag is distinct from
 * false.
 */
package com.mellatro.academia.io.http.dto

data class NPSocialConnectionStatusDto (
        var hasTwitter: Boolean?,
        var hasFacebook: Boolean?,
        var hasLinkedIn: Boolean?
)
