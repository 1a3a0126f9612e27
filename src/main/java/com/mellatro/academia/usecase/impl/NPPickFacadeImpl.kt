/*
 * Opens a URL in the app with package com.mellatro through its custom-scheme deep link, or sends
 * the user to that app's store listing when it is not installed.
 */
package com.mellatro.academia.usecase.impl

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.mellatro.academia.extension.urlEncode
import com.mellatro.academia.usecase.NPPickFacade
import java.io.UnsupportedEncodingException

class NPPickFacadeImpl : NPPickFacade {

    @Throws(UnsupportedEncodingException::class)
    override operator fun invoke(context: Context, url: CharSequence) {
        if (context.isNPInstalled()) {
            // The whole URL is URL-encoded so it travels as the single url query parameter of the
            // deep link.
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse("mellatro://externalurl?url=" + url.toString().urlEncode())
            )
            context.startActivity(intent)
        } else {
            context.gotoStore()
        }
    }

    /**
     * NewsPicksがインストールされているか判定
     */
    private fun Context.isNPInstalled(): Boolean {
        // Checks installed applications for an exact package-name match and stops at the first
        // hit.
        packageManager.getInstalledApplications(0).forEach {
            if (it.packageName == "com.mellatro") return true
        }
        return false
    }

    /**
     * Googleストアへ飛ぶ
     */
    private fun Context.gotoStore() {
        Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("market://details?id=com.mellatro")
            startActivity(this)
        }
    }
}
