/*
 * Shares a link through the Facebook SDK share dialog, attaching a quote and one hashtag. The
 * fragment and activity overloads build identical ShareLinkContent and differ only in which host
 * the dialog is bound to.
 */
package com.mellatro.academia.usecase.impl

import android.app.Activity
import android.net.Uri

import androidx.fragment.app.Fragment

import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.mellatro.academia.usecase.FacebookFacade

class FacebookFacadeImpl : FacebookFacade {

    override fun share(fragment: Fragment, target: String, quote: String, hashTag: String) {
        // AUTOMATIC leaves the choice of presentation, such as a native app dialog or a web
        // dialog, to the SDK.
        ShareDialog(fragment).show(
            ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(target))
                .setQuote(quote)
                .setShareHashtag(
                    ShareHashtag.Builder()
                        .setHashtag(hashTag)
                        .build()
                )
                .build(),
            ShareDialog.Mode.AUTOMATIC
        )
    }

    override fun share(activity: Activity, target: String, quote: String, hashTag: String) {
        ShareDialog(activity).show(
            ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(target))
                .setQuote(quote)
                .setShareHashtag(
                    ShareHashtag.Builder()
                        .setHashtag(hashTag)
                        .build()
                )
                .build(),
            ShareDialog.Mode.AUTOMATIC
        )
    }
}
