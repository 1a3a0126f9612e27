/*
 * Opens the Twitter web share page by building an https URI with text, url and wrap_links query
 * parameters and launching it as an ACTION_VIEW intent on the given context.
 */
package com.mellatro.academia.usecase.impl

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.mellatro.academia.usecase.TwitterFacade

class TwitterFacadeImpl : TwitterFacade {

    override fun share(context: Context, text: String, url: String, hashTag: String) {
        val builder = Uri.Builder()
            .scheme("https")
            .authority("twitter.com")
            .path("share")
            .appendQueryParameter("text", text)
            .appendQueryParameter("url", url)
            .appendQueryParameter("wrap_links", "true")

        // An empty hashTag leaves the hashtags parameter out entirely, and Uri.Builder encodes
        // each query value.
        if (hashTag.isNotEmpty()) {
            builder.appendQueryParameter("hashtags", hashTag)
        }

        val tweetIntent = Intent(Intent.ACTION_VIEW, builder.build())
        context.startActivity(tweetIntent)
    }
}
