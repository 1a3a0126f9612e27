/*
 * Contract for parking a Uri with push() and taking it back with pop().
 */
package com.mellatro.academia.util.deeplink

import android.net.Uri

interface PendingScheme {
    fun push(uri: Uri)
    fun pop(): Uri?
    val isEmpty: Boolean
}
