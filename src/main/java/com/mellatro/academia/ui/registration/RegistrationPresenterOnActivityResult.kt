package com.mellatro.academia.ui.registration

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.mellatro.academia.params.Constants
import onactivityresult.IntentHelper
import onactivityresult.internal.IOnActivityResult

// The class name is resolved by the onactivityresult library at runtime.
class `RegistrationPresenter$$OnActivityResult`<T : RegistrationPresenter> : IOnActivityResult<T> {
    /**
     * The class name must stay in this exact form so the onactivityresult library can find it.
     */
    override fun onResult(presenter: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // REQUEST_CODE_TWITTER_COOPERATION carries Twitter extras and REQUEST_CODE_FB_COOPERATION
        // Facebook extras. Returns true only when an OK result was dispatched; any other code or
        // result gives false.
        when (requestCode) {
            Constants.REQUEST_CODE_TWITTER_COOPERATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    val token = IntentHelper.getExtraString(data, Constants.KEY_TWITTER_TOKEN, null)
                    val secret = IntentHelper.getExtraString(data, Constants.KEY_TWITTER_SECRET, null)
                    presenter.onTwitterAuthResult(token, secret)
                    return true
                }
            }
            Constants.REQUEST_CODE_FB_COOPERATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    val accessToken: AccessToken = IntentHelper.getExtraParcelable<AccessToken>(data, Constants.KEY_FB_TOKEN, null)
                    presenter.onFbAuthResult(accessToken)
                    return true
                }
            }
        }
        return false
    }
}
