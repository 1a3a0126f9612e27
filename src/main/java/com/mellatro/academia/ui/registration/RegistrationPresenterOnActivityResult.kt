package com.mellatro.academia.ui.registration

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import onactivityresult.IntentHelper
import onactivityresult.internal.IOnActivityResult

// The class name is resolved by the onactivityresult library at runtime.
class `RegistrationPresenter$$OnActivityResult`<T : RegistrationPresenter> : IOnActivityResult<T> {
    /**
     * The class name must stay in this exact form so the onactivityresult library can find it.
     */
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Code 6 carries Twitter extras and code 7 Facebook extras. Returns true only when an OK
        // result was dispatched; any other code or result gives false.
        when (requestCode) {
            6 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val token = IntentHelper.getExtraString(data, "key_twitter_token", null)
                    val secret = IntentHelper.getExtraString(data, "key_twitter_secret", null)
                    presenter.onTwitterAuthResult(token, secret)
                    return true
                }
            }
            7 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val accessToken: AccessToken = IntentHelper.getExtraParcelable<AccessToken>(data, "key_fb_token", null)
                    presenter.onFbAuthResult(accessToken)
                    return true
                }
            }
        }
        return false
    }
}
