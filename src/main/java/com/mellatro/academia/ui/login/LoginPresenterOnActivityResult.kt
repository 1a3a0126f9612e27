/*
 * Routes an activity result to a LoginPresenter: a successful Twitter result hands its token and
 * secret extras to onTwitterAuthResult, and a successful Facebook result hands its AccessToken
 * extra to onFbAuthResult.
 */
package com.mellatro.academia.ui.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.mellatro.academia.params.Constants
import onactivityresult.IntentHelper
import onactivityresult.internal.IOnActivityResult

class `LoginPresenter$$OnActivityResult`<T : LoginPresenter> : IOnActivityResult<T> {

    override fun onResult(target: T, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == Constants.REQUEST_CODE_TWITTER_COOPERATION && resultCode == Activity.RESULT_OK) {
            val token = IntentHelper.getExtraString(data, Constants.KEY_TWITTER_TOKEN, null)
            val secret = IntentHelper.getExtraString(data, Constants.KEY_TWITTER_SECRET, null)
            target.onTwitterAuthResult(token, secret)
            return true
        } else if (requestCode == Constants.REQUEST_CODE_FB_COOPERATION && resultCode == Activity.RESULT_OK) {
            val token = IntentHelper.getExtraParcelable<AccessToken>(data, Constants.KEY_FB_TOKEN, null)
            target.onFbAuthResult(token)
            return true
        }
        // False tells the caller the result was not handled, which covers unknown request codes
        // and any result code other than RESULT_OK.
        return false
    }
}
