package com.mellatro.academia.ui.login

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mellatro.academia.extension.startForResult
import com.mellatro.academia.params.Constants
import com.mellatro.academia.usecase.SocialAccountFacade
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

/**
 * Signs in through the Twitter app's single sign-on activity and hands the token and secret back
 * to its caller under "key_twitter_token" and "key_twitter_secret" (request code 6).
 */
class TwitterActivity : AppCompatActivity(), KodeinAware {

    override val kodein by kodein()
    private val socialAccountFacade by instance<SocialAccountFacade>()

    companion object {
        // Token and secret extras of the Twitter app's single sign-on result.
        private const val EXTRA_SSO_TOKEN = "tk"
        private const val EXTRA_SSO_SECRET = "ts"

        fun start(fragment: Fragment) {
            Intent(fragment.requireContext(), TwitterActivity::class.java)
                .startForResult(fragment, Constants.REQUEST_CODE_TWITTER_COOPERATION)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        // Only a Twitter app with the expected signature is asked; without one no result is set.
        val ssoPackage = socialAccountFacade.availableSSOPackage(packageManager)
        if (ssoPackage == null) {
            finish()
            return
        }
        Intent().setComponent(ComponentName(ssoPackage, Constants.SSO_CLASS_NAME))
            .startForResult(this, Constants.REQUEST_CODE_TWITTER_SSO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.REQUEST_CODE_TWITTER_SSO && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, Intent()
                .putExtra(Constants.KEY_TWITTER_TOKEN, data?.getStringExtra(EXTRA_SSO_TOKEN))
                .putExtra(Constants.KEY_TWITTER_SECRET, data?.getStringExtra(EXTRA_SSO_SECRET)))
        }
        finish()
    }
}
