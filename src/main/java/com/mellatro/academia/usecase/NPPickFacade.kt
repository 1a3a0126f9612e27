/*
 * Declares a callable action that takes a context and a URL and may throw
 * UnsupportedEncodingException.
 */
package com.mellatro.academia.usecase

import android.content.Context
import java.io.UnsupportedEncodingException

interface NPPickFacade {

    @Throws(UnsupportedEncodingException::class)
    operator fun invoke(context: Context, url: CharSequence)
}
