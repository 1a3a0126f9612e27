/*
 * Opens other apps from a fragment or activity: a map for a location, an app by package name, or a
 * URI with an optional MIME type. Package launches first scan the installed-application list, then
 * start the app's launch intent or fall back to a store page built by the private helpers at the
 * end. An ActivityNotFoundException while starting is logged to Timber and Crashlytics and
 * swallowed, and checkInstalled lets callers ask beforehand whether any viewer exists for a MIME
 * type.
 */
package com.mellatro.academia.usecase.impl

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.LatLng
import com.mellatro.academia.usecase.ExternalAppFacade

import timber.log.Timber

class ExternalAppFacadeIImpl : ExternalAppFacade {

    override fun launchMap(fragment: Fragment, latLng: LatLng, query: String?) {
        // A null map intent means nothing happens, and an intent no activity resolves is skipped
        // silently instead of throwing.
        latLng.getMapIntent(query)?.let { intent ->
            fragment.requireContext().run {
                if (intent.resolveActivity(packageManager) != null) {
                    fragment.startActivity(intent)
                }
            }
        }
    }

    override fun launch(fragment: Fragment, packageName: String) {
        try {
            fragment.requireContext().run {
                if (isInstalled(this, packageName)) {
                    // An installed package with no launch entry gives a null intent, so nothing is
                    // started and the store is not opened either.
                    createLaunchIntent(this, packageName)?.let { it.start(fragment) }
                } else {
                    createStoreIntent(packageName).start(fragment)
                }
            }
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
            Crashlytics.logException(e)
        }
    }

    override fun launch(activity: Activity, packageName: String) {
        try {
            if (isInstalled(activity, packageName)) {
                createLaunchIntent(activity, packageName)?.let { it.start(activity) }
            } else {
                createStoreIntent(packageName).start(activity)
            }
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
            Crashlytics.logException(e)
        }
    }

    /**
     * Returns true when starting the view intent did not throw, false when no activity could
     * handle it.
     */
    override fun launch(fragment: Fragment, path: Uri, mimeType: String): Boolean {
        return try {
            Intent().apply {
                action = Intent.ACTION_VIEW

                // An empty mimeType leaves the type unset, so matching relies on the URI alone.
                if (mimeType.isNotEmpty()) {
                    setDataAndType(path, mimeType)
                } else {
                    data = path
                }
            }.run { start(fragment) }
            true
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
            Crashlytics.logException(e)
            false
        }
    }

    override fun checkInstalled(context: Context, mimeType: String): Boolean {
        // True when at least one default-category activity can view the given MIME type.
        return context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_VIEW)
                .setType(mimeType),
            PackageManager.MATCH_DEFAULT_ONLY
        ).isNotEmpty()
    }


    private fun isInstalled(context: Context, packageName: String = "com.mellatro"): Boolean {
        return context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            .any { it.packageName == packageName }
    }

    private fun createLaunchIntent(context: Context, packageName: String = "com.mellatro"): Intent? {
        return context.packageManager.getLaunchIntentForPackage(packageName)
    }

    private fun createStoreIntent(packageName: String = "com.mellatro"): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
    }
}
