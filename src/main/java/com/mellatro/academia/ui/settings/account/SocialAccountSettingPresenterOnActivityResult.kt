/*
 * Routes activity results to a SocialAccountSettingPresenter. The two social login request codes
 * are handled only when the result is RESULT_OK: their extras are read and passed to the matching
 * presenter callback, and the method returns true. Any other request code, or a result other than
 * RESULT_OK, falls through and returns false.
 */
package com.mellatro.academia.ui.settings.account

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.mellatro.academia.params.Constants
import onactivityresult.IntentHelper
import onactivityresult.internal.IOnActivityResult

// Class name is fixed: the OnActivityResult library looks it up by name.
class `SocialAccountSettingPresenter$$OnActivityResult`<T : SocialAccountSettingPresenter> :
        IOnActivityResult<T> {

    /**
     * The intent may be null, and each extra is read with null as its default value.
     */
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        when (requestCode) {
            // REQUEST_CODE_TWITTER_COOPERATION carries the Twitter token and secret, and
            // REQUEST_CODE_FB_COOPERATION carries the Facebook access token.
            Constants.REQUEST_CODE_TWITTER_COOPERATION -> {
                // A cancelled or failed login returns no tokens, so the presenter is not called.
                if (resultCode == Activity.RESULT_OK) {
                    presenter.onTwitterAuthResult(
                            IntentHelper.getExtraString(intent, Constants.KEY_TWITTER_TOKEN, null),
                            IntentHelper.getExtraString(intent, Constants.KEY_TWITTER_SECRET, null))
                    return true
                }
            }
            Constants.REQUEST_CODE_FB_COOPERATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The Facebook token is stored in the intent as a Parcelable AccessToken.
                    presenter.onFbAuthResult(IntentHelper.getExtraParcelable<AccessToken>(intent, Constants.KEY_FB_TOKEN, null))
                    return true
                }
            }
        }
        // Returned when neither case handled the result.
        return false
    }
}
