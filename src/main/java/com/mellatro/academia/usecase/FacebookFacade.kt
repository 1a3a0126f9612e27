/*
 * Declares Facebook sharing of a target string from either a Fragment or an Activity, with a quote
 * and a hashtag that default to empty strings.
 */
package com.mellatro.academia.usecase

import android.app.Activity
import androidx.fragment.app.Fragment

interface FacebookFacade {

    fun share(
        fragment: Fragment,
        target: String,
        quote: String = "",
        hashTag: String = ""
    )

    fun share(
        activity: Activity,
        target: String,
        quote: String = "",
        hashTag: String = ""
    )
}
