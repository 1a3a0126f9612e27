package com.mellatro.academia.ui.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import onactivityresult.IntentHelper
import onactivityresult.internal.IOnActivityResult

class `LoginPresenter$$OnActivityResult`<T : LoginPresenter> : IOnActivityResult<T> {

    /**
     * Returns true only for request code 6 (Twitter token and secret) or 7 (Facebook token) with
     * RESULT_OK. Cancelled or unknown results return false.
     */
    override fun onResult(target: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            val token = IntentHelper.getExtraString(data, "key_twitter_token", null)
            val secret = IntentHelper.getExtraString(data, "key_twitter_secret", null)
            target.onTwitterAuthResult(token, secret)
            return true
        } else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            val token = IntentHelper.getExtraParcelable<AccessToken>(data, "key_fb_token", null)
            target.onFbAuthResult(token)
            return true
        }
        return false
    }
}
