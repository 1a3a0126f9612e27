/*
 * Keeps one pending Uri: push() replaces any earlier one, and pop() returns it and clears the
 * slot, so repeated pops yield null.
 */
package com.mellatro.academia.util.deeplink.impl

import android.net.Uri

import com.mellatro.academia.util.deeplink.PendingScheme

class PendingSchemeImpl: PendingScheme {
    private var pendingUri: Uri? = null
    override fun push(uri: Uri) {
        pendingUri = uri
    }

    override fun pop(): Uri? {
        val result = pendingUri
        pendingUri = null
        return result
    }

    override val isEmpty: Boolean
        get() = pendingUri == null
}
