/*
 * Declares text sharing to Twitter; url and hashTag may be omitted through their defaults.
 */
package com.mellatro.academia.usecase

import android.content.Context

interface TwitterFacade {

    fun share(context: Context, text: String, url: String = "", hashTag: String = "")
}
