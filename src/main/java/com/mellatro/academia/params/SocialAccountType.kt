/*
 * Account kind parsed by ordinal or case-insensitive name; "twitter" becomes TWITTER, and any
 * unmatched name becomes UNKNOWN, which holds ordinal 0.
 */
package com.mellatro.academia.params

import java.util.Locale

enum class SocialAccountType {
    UNKNOWN,
    TWITTER, FACEBOOK;

    companion object {
        fun of(index: Int) = SocialAccountType.values()[index]
        fun of(value: String): SocialAccountType = try {
            valueOf(value.toUpperCase(Locale.US))
        }
        catch (e: IllegalArgumentException) {
            UNKNOWN
        }

    }
}
