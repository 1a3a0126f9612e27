package com.mellatro.academia.ui.settings.account

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import onactivityresult.IntentHelper
import onactivityresult.internal.IOnActivityResult

// Class name is fixed: the OnActivityResult library looks it up by name.
class `SocialAccountSettingPresenter$$OnActivityResult`<T : SocialAccountSettingPresenter> :
        IOnActivityResult<T> {

    /**
     * Returns true only for a known request code with RESULT_OK; cancelled or unknown results
     * return false and leave the presenter untouched.
     */
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        when (requestCode) {
            // Request code 6 carries the Twitter token and secret, and 7 carries the Facebook
            // access token.
            6 -> {
                if (resultCode == Activity.RESULT_OK) {
                    presenter.onTwitterAuthResult(
                            IntentHelper.getExtraString(intent, "key_twitter_token", null),
                            IntentHelper.getExtraString(intent, "key_twitter_secret", null))
                    return true
                }
            }
            7 -> {
                if (resultCode == Activity.RESULT_OK) {
                    presenter.onFbAuthResult(IntentHelper.getExtraParcelable<AccessToken>(intent, "key_fb_token", null))
                    return true
                }
            }
        }
        return false
    }
}
