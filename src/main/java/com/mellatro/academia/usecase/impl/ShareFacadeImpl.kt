/*
 * Builds and starts a share chooser for a Shareable from either an Activity or a Fragment. Both
 * invoke overloads get a Context and pass it to createIntent, which finds the apps that accept a
 * plain-text ACTION_SEND and gives each its own explicit Intent with text chosen by package name.
 * It then wraps all of them in one chooser, which the start extension launches on the caller.
 */
package com.mellatro.academia.usecase.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import androidx.fragment.app.Fragment
import com.mellatro.academia.R
import com.mellatro.academia.extension.start
import com.mellatro.academia.model.Shareable
import com.mellatro.academia.usecase.ShareFacade
import com.mellatro.academia.usecase.TwitterFacade

class ShareFacadeImpl(private val twitterFacade: TwitterFacade) : ShareFacade {

    override fun invoke(activity: Activity, shareable: Shareable) {
        val context = activity.applicationContext
        createIntent(context, shareable).start(activity)
    }

    override fun invoke(fragment: Fragment, shareable: Shareable) {
        // requireContext throws if the Fragment is not attached, so this overload must only be
        // called while it is.
        val context = fragment.requireContext()
        createIntent(context, shareable).start(fragment)
    }

    private fun createIntent(context: Context, shareable: Shareable): Intent {
        val title = context.getString(R.string.share)
        val tagString =
            context.getString(if (shareable.mooc) R.string.hashtag_mooc else R.string.hashtag)

        // Each comma-separated tag gets a leading "#" and the tags are joined with spaces, so a
        // resource value of "a,b" becomes "#a #b".
        val hashTag = tagString.split(",").joinToString(" ") { "#$it" }

        val packageManager = context.packageManager
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, shareable.title.toString())
            // This default "title url" text is kept by any app not matched in the when below.
            putExtra(Intent.EXTRA_TEXT, shareable.title + " " + shareable.url)
        }

        val resInfo = packageManager
            .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)

        // With no matching app, this falls back to a chooser over the generic intent, which also
        // keeps last() below from running on an empty list.
        if (resInfo.isEmpty()) {
            return Intent.createChooser(shareIntent, title)
        }

        val targetShareIntents = resInfo.asSequence()
            .sortedWith(ResolveInfo.DisplayNameComparator(packageManager))
            .map {
                val packageName = it.activityInfo.packageName
                // Copying shareIntent lets each target override EXTRA_TEXT without changing the
                // others.
                val intent = Intent(shareIntent)
                intent.setClassName(packageName, it.activityInfo.name)

                // Facebook and MellaTro get only the URL, Twitter gets title, URL and hashtags,
                // and any other app keeps "title url".
                when (packageName) {
                    TargetApps.FACEBOOK.packageName -> {
                        intent.putExtra(Intent.EXTRA_TEXT, shareable.url)
                    }
                    TargetApps.TWITTER.packageName -> {
                        intent.putExtra(
                            Intent.EXTRA_TEXT,
                            shareable.title + " " + shareable.url + " " + hashTag
                        )
                    }
                    TargetApps.MELLATRO.packageName -> {
                        intent.putExtra(Intent.EXTRA_TEXT, shareable.url)
                    }
                }

                intent
            }
            .toList()

        // The last sorted target becomes the chooser's main intent and the rest go in
        // EXTRA_INITIAL_INTENTS, so for sorted apps A, B, C the chooser targets C and lists A and
        // B first.
        val chooser = Intent.createChooser(targetShareIntents.last(), title)
        chooser.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            targetShareIntents.dropLast(1).toTypedArray()
        )

        return chooser
    }

    enum class TargetApps(val packageName: String) {
        FACEBOOK("com.facebook.katana"),
        TWITTER("com.twitter.android"),
        MELLATRO("com.mellatro")
    }

}
