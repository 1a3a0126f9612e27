/*
 * Declares ways to open other apps from an Activity or Fragment: by package name, by content URI
 * and MIME type, or at a map location with an optional query.
 */
package com.mellatro.academia.usecase

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import com.mellatro.academia.model.LatLng

interface ExternalAppFacade {

    fun launch(activity: Activity, packageName: String = "com.mellatro")

    fun launch(fragment: Fragment, packageName: String = "com.mellatro")

    /**
     * Unlike the package-name overloads, this one returns a Boolean. mimeType defaults to an empty
     * string.
     */
    fun launch(fragment: Fragment, path: Uri, mimeType: String = ""): Boolean

    fun launchMap(fragment: Fragment, latLng: LatLng, query: String? = null)

    fun checkInstalled(context: Context, mimeType: String): Boolean

}
