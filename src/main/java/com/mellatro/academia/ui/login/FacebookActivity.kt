/*
 * Runs a Facebook login as a short-lived screen that hands the access token back to its caller. A
 * caller opens it through one of the start methods with the Facebook request code, and onCreate
 * starts the login at once. The login screen's outcome reaches the activity in onActivityResult,
 * which passes it to the callback manager; that invokes the callback registered in setupCallback,
 * and every outcome ends by finishing the activity.
 */
package com.mellatro.academia.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.mellatro.academia.extension.startForResult
import com.mellatro.academia.params.Constants

class FacebookActivity : AppCompatActivity() {

    private var callbackManager: CallbackManager? = null

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity.applicationContext, FacebookActivity::class.java)
            // Both start overloads use the same request code, so the caller's own result handler
            // can recognise the token coming back.
            intent.startForResult(activity, Constants.REQUEST_CODE_FB_COOPERATION)
        }

        fun start(fragment: Fragment) {
            // The fragment overload also passes scene-transition options; the activity overload
            // opens the screen without them.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.requireActivity())
            val intent = Intent(fragment.requireContext(), FacebookActivity::class.java)
            intent.startForResult(fragment, Constants.REQUEST_CODE_FB_COOPERATION, options)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK is initialised before any SDK object is created below.
        FacebookSdk.fullyInitialize()
        callbackManager = CallbackManager.Factory.create()
        setupCallback()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding the registered FacebookCallback never fires and the activity
        // would stay open with no result.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupCallback() {
        // Any existing session is logged out first, so each launch asks for a new login rather
        // than reusing the current token.
        AccessToken.getCurrentAccessToken()?.let {
            LoginManager.getInstance().logOut()
        }
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().logInWithReadPermissions(this, mutableListOf("user_friends", "email"))
        // The callback is registered after the login is started; this still works because the
        // result only arrives later through onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val accessToken = loginResult.accessToken
                val intent = Intent()
                intent.putExtra(Constants.KEY_FB_TOKEN, accessToken)
                // Only success sets RESULT_OK with the token; cancel and error finish with no result.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            override fun onCancel() {
                finish()
            }

            override fun onError(e: FacebookException) {
                finish()
            }
        })
    }


}
